/*
 * Reads a haplotype matrix from a binary or text file and lays it out over the caller's individual
 * list, marker map and allele map. Both readers build the same parallel arrays: haplotype ids,
 * marker ids, two allele letters per marker, and a marker-major byte matrix. They then hand these
 * arrays to populateHaplotypes. That method walks the file's markers in order and skips those
 * absent from the marker map. For each remaining marker it tries to reconcile strand and allele
 * order with the allele map, and fills missing map alleles in place, so the AlleleMap passed in is
 * changed as a side effect. It then copies each listed individual's value into the result,
 * inverting 0/1 codes when the allele order is reversed.
 */
package Persistency.Factories;

import Model.AlleleMap;
import Model.Haplotypes;
import Model.IndividualList;
import Model.MarkerMap;

import Persistency.BinarySignature;

import Utils.FileUtils;
import Utils.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.StringTokenizer;

public class HaplotypesFactory {
    /**
     * BinarySignature.isBinaryFormat on the path picks the reader, and both readers end in
     * populateHaplotypes, so the result has the same shape either way.
     */
    public static Haplotypes loadHaplotypes(IndividualList iList, MarkerMap mMap, AlleleMap aMap, String path) throws IOException {
        Log.log("Loading haplotypes ["+path+"]");
        if(BinarySignature.isBinaryFormat(path)){
            return loadBinaryHaplotypes(iList, mMap, aMap, path);
        } else {
            return loadTextHaplotypes(iList, mMap, aMap, path);
        }
    }
    private static Haplotypes loadBinaryHaplotypes(IndividualList iList, MarkerMap mMap, AlleleMap aMap, String path) throws IOException {
        Log.log("Loading binary haplotypes.");
        Log.enter();
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            // The 12 signature bytes are read only to move the stream past them; their contents are
            // not checked here.
            byte sig[] = new byte[BinarySignature.BINARY_SIGNATURE.length];
            in.read(sig);
            // After the signature the stream holds the haplotype count and ids, then the marker count
            // and ids, then one allele0 and one allele1 byte per marker.
            int nHap = in.readInt();
            Log.log("Loading "+nHap+" haplotypes.");
            String hapIds[] = FileUtils.readStringArray(in, nHap);
            int nMarkers = in.readInt();
            Log.log("Loading "+nMarkers+" markers");
            String markerIds[] = FileUtils.readStringArray(in, nMarkers);
            byte allele0[] = FileUtils.readByteArray(in, nMarkers);
            byte allele1[] = FileUtils.readByteArray(in, nMarkers);
            // The matrix is marker-major, so the value for marker m and file column k is at m*nHap+k,
            // the same layout the text reader builds.
            byte haps[] = new byte[nMarkers*nHap];
            in.readFully(haps);
            Log.exit();
            return populateHaplotypes(hapIds, markerIds, allele0, allele1, haps, iList, mMap, aMap);
        }
    }
    private static Haplotypes loadTextHaplotypes(IndividualList iList, MarkerMap mMap, AlleleMap allMap, String path) throws IOException {
        try (BufferedReader f = new BufferedReader(new FileReader(path))) {
            // Three columns precede the sample names, so a header "id a0 a1 s1 s2" gives 5-3 = 2
            // haplotypes; the marker count excludes that header line.
            int nHap = FileUtils.columnCount(path)-3;
            int nMarkers = FileUtils.lineCount(path)-1;
            byte h[] = new byte[nHap*nMarkers];
            String hapIds[] = new String[nHap];
            String markerIds[] = new String[nMarkers];
            byte allele0[] = new byte[nMarkers];
            byte allele1[] = new byte[nMarkers];
            String line = f.readLine();
            StringTokenizer st = new StringTokenizer(line);
            // skip header
            st.nextToken(); 
            st.nextToken(); 
            st.nextToken();
            // read sample names
            for(int n=0; n<nHap; n++){
                hapIds[n] = st.nextToken();
            }
            // read rest
            int l=0;
            while((line=f.readLine())!=null){
                st = new StringTokenizer(line);
                markerIds[l] = st.nextToken();
                // Only the first character of each allele token is kept, stored as its character code.
                allele0[l] = (byte)st.nextToken().charAt(0);
                allele1[l] = (byte)st.nextToken().charAt(0);
                for(int i=0; i<nHap; i++){
                    // Byte.decode also treats a leading 0 as octal, so "010" would store 8, not 10.
                    h[l*hapIds.length+i] = Byte.decode(st.nextToken()); // use decode here, since it also handles hex format properly
                }
                l++;
            }
            return populateHaplotypes(hapIds, markerIds, allele0, allele1, h, iList, mMap, allMap);
        }
    }
    private static Haplotypes populateHaplotypes(String hapIds[], String markerIds[], 
                                                 byte allele0[], byte allele1[], byte b_haps[],
                                                 IndividualList iList, MarkerMap mMap, AlleleMap aMap) {
        Haplotypes h = new Haplotypes(iList, mMap, aMap);
        
        // nHap is the row stride of the output matrix and follows the individual list, while
        // nHapsFile is the stride of b_haps and follows the file's columns.
        int nHap = iList.size();
        int nHapsFile = hapIds.length;
        
        // nLine counts file rows and is advanced for skipped markers too, so allele0, allele1 and
        // b_haps stay aligned with markerIds.
        int nLine = 0;
        boolean hasComplimentaryAlleles = false;
        String complStr = "";
        for(String markerId : markerIds){
            int markerIdx = 0;
            if(!mMap.hasMarker(markerId)){
                nLine++;
                continue;
            }else {
                markerIdx = mMap.getMarkerIdx(markerId);
            }
            
            // First the complimentary allele code -- very simple: if neither pair consists of
            // complimentary alleles, flip the haplotype alleles when their complements match the map;
            // otherwise only warn.
            if( ((complement(allele0[nLine])!=allele1[nLine]) 
                    && complement(aMap.getAllele0(markerId))!=aMap.getAllele1(markerId))){
                // The flip applies when the complements of the file pair match the map pair in
                // either order. For example, file A/C against map T/G becomes T/G.
                if (  (complement(allele0[nLine]) == aMap.getAllele0(markerId)
                          && complement(allele1[nLine]) == aMap.getAllele1(markerId)) 
                   || (complement(allele1[nLine]) == aMap.getAllele0(markerId) 
                          && complement(allele0[nLine]) == aMap.getAllele1(markerId))){
                    Log.log("Flipping "+markerId);
                    allele0[nLine] = complement(allele0[nLine]);
                    allele1[nLine] = complement(allele1[nLine]);
                }
            } else {
                // The else branch is taken when either pair is self-complementary, like A/T or
                // C/G, where complementing cannot resolve the strand; complStr holds the most
                // recent such marker.
                hasComplimentaryAlleles = true;
                complStr = "WARNING: copmlimentary alleles " + markerId+"\t"+(char)aMap.getAllele0(markerId)+"\t"+(char)aMap.getAllele1(markerId)+"\n";
            }
            // next, count the distinct known alleles; more than two suggests a strand flip
            HashSet<Byte> alleleSet = new HashSet<Byte>();
            // Unknown values are left out, so a missing allele does not count as a distinct one.
            // For example, map A/G and file T/G give {A,G,T}, size 3, and the file alleles are
            // strand-flipped to A/C.
            if (aMap.getAllele0(markerId) != AlleleMap.UNKNOWN_VALUE) alleleSet.add(aMap.getAllele0(markerId));
            if (aMap.getAllele1(markerId) != AlleleMap.UNKNOWN_VALUE) alleleSet.add(aMap.getAllele1(markerId));
            if (allele0[nLine] != AlleleMap.UNKNOWN_VALUE) alleleSet.add(allele0[nLine]);
            if (allele1[nLine] != AlleleMap.UNKNOWN_VALUE) alleleSet.add(allele1[nLine]);
            // flipStrand accepts lower-case letters too and turns any other byte into
            // Haplotypes.UNKNOWN_VALUE.
            if (alleleSet.size() == 3){
                StringBuffer hsb = new StringBuffer();
                for(byte hs : alleleSet){
                    hsb.append(" "+(char)hs);
                }
                Log.err("WARNING [1]: Marker ["+markerId+"] probably has flipped alleles ["
                            +(char)allele0[nLine]+"/"+(char)allele1[nLine] +"] <--> ["
                            +(char)aMap.getAllele0(markerId)+"/"
                            +(char)aMap.getAllele1(markerId)+"]");
                // try to flip the alleles.
                allele0[nLine] = flipStrand(allele0[nLine]);
                allele1[nLine] = flipStrand(allele1[nLine]);
            } else if (alleleSet.size() == 4){     
                Log.err("WARNING [2]: Marker ["+markerId+"] probably has flipped alleles ["
                            +(char)allele0[nLine]+"/"+(char)allele1[nLine] +"] <--> ["
                            +(char)aMap.getAllele0(markerId)+"/"
                            +(char)aMap.getAllele1(markerId)+"]");
                // try to flip the alleles.
                allele0[nLine] = flipStrand(allele0[nLine]);
                allele1[nLine] = flipStrand(allele1[nLine]);
            }
            
            // Align the haplotype alleles with the allele map: missing map alleles are filled in
            // from the haplotypes, and the 0/1 codes are flipped when the order is reversed.
            boolean needToFlip = false;
            // numMissing gives 0, 1 or 2 unknown alleles, and the map and file counts together
            // choose the branch below.
            int mapDef = numMissing(aMap.A0[markerIdx],aMap.A1[markerIdx]);
            int hapDef = numMissing(allele0[nLine],allele1[nLine]);
            switch (mapDef){
                // Both map alleles are known. If the file has both as well, the flip is decided by
                // comparing them, e.g. map A/G and file G/A flips; a file with no known allele
                // leaves needToFlip false.
                case 0: switch (hapDef){
                            case 0: needToFlip = (aMap.A0[markerIdx]==allele1[nLine]);
                                    break;
                            // Only one file allele is known, so it is compared with the map allele
                            // in the same slot.
                            case 1: if(allele0[nLine] != AlleleMap.UNKNOWN_VALUE) {
                                        needToFlip = (allele0[nLine]!=aMap.A0[markerIdx]);
                                    } else {
                                        needToFlip = (allele1[nLine]!=aMap.A1[markerIdx]);
                                    }
                                    break;
                        }
                        break;
                // The map lacks one allele, so the missing slot is filled from the file. The flip
                // is decided by where the map's known allele sits in the file pair. For example,
                // map A/? and file G/A sets A1 to G and flips.
                case 1: switch (hapDef){
                            case 0: if(aMap.A0[markerIdx] != AlleleMap.UNKNOWN_VALUE) {
                                        if(aMap.A0[markerIdx] == allele0[nLine]) aMap.A1[markerIdx] = allele1[nLine];
                                        else{
                                            aMap.A1[markerIdx] = allele0[nLine];
                                            needToFlip = true;                                
                                        }
                                    } else {
                                        if(aMap.A1[markerIdx] == allele0[nLine]){
                                            aMap.A0[markerIdx] = allele1[nLine];
                                            needToFlip = true;
                                        } else {
                                            aMap.A0[markerIdx] = allele0[nLine];
                                        }
                                    }
                                    break;
                            // Both sides lack one allele: the single known file allele either
                            // fills the map's empty slot or, when it matches the map's known
                            // allele in the other slot, causes a flip.
                            case 1: if(aMap.A0[markerIdx] != AlleleMap.UNKNOWN_VALUE){
                                        if(allele0[nLine] != AlleleMap.UNKNOWN_VALUE){
                                            needToFlip = (allele0[nLine]!=aMap.A0[markerIdx]);
                                            if(needToFlip) aMap.A1[markerIdx] = allele0[nLine];
                                        } else {
                                            if(allele1[nLine] != aMap.A0[markerIdx]) aMap.A1[markerIdx] = allele1[nLine];
                                            else needToFlip = true;
                                        }
                                    } else {
                                        if(allele0[nLine] != AlleleMap.UNKNOWN_VALUE){
                                            if(allele0[nLine] != aMap.A1[markerIdx]) aMap.A0[markerIdx] = allele0[nLine];
                                            else needToFlip = true;
                                        } else {
                                            if(allele1[nLine] != aMap.A1[markerIdx]){
                                                aMap.A0[markerIdx] = allele1[nLine];
                                                needToFlip = true;
                                            }
                                        }
                                    }
                                    break;
                        }
                        break;
                // The map has neither allele, so it takes the file pair as is with no flip; a file
                // with both unknown leaves the map unknown.
                case 2: aMap.A0[markerIdx] = allele0[nLine];
                        aMap.A1[markerIdx] = allele1[nLine];
                        break;
            } 
        
            // r walks the file's columns and also advances for ids not in the list, so
            // nLine*nHapsFile+r always addresses the right column.
            int r = 0;
            for(String id : hapIds){
                if (!iList.hasIndividual(id)){
                    r++;
                    continue;
                }
                int s = iList.getIndividualIdx(id);
                byte g = b_haps[nLine*nHapsFile+r];
                if(g != Haplotypes.UNKNOWN_VALUE && needToFlip){
                    // 1-g swaps codes 0 and 1 while unknown values keep their value, e.g. g=1
                    // becomes 0.
                    g = (byte)(1-g);
                }
                // Values are placed by the individual list's index, not the file column order.
                h.haplotypes[markerIdx*nHap+s] = g;
                r++;
            }
            nLine++;
        }
        // The warning is printed once after all markers, showing the last self-complementary
        // marker found.
        if (hasComplimentaryAlleles){
            Log.err("THERE WERE MANY WARNINGS LIKE THIS ONE:");
            Log.err(complStr);
        }
        return h;
    }
    /**
     * Only upper-case letters are complemented; any other byte is returned unchanged, whereas
     * flipStrand maps it to UNKNOWN_VALUE.
     */
    private static byte complement(byte snp){
        switch ((char)snp){
            case 'A' : return 'T';
            case 'T' : return 'A';
            case 'C' : return 'G';
            case 'G' : return 'C';
            default: return snp;
        }
    }
    private static int numMissing(byte a0,byte a1){
        return ((a0 == AlleleMap.UNKNOWN_VALUE) ? 1 : 0 ) + ((a1 == AlleleMap.UNKNOWN_VALUE) ? 1 : 0 );
    }
    private static byte flipStrand(byte snp){
        if(snp=='A' || snp == 'a') return 'T';
        if(snp=='T' || snp == 't') return 'A';
        if(snp=='C' || snp == 'c') return 'G';
        if(snp=='G' || snp == 'g') return 'C';
        return Haplotypes.UNKNOWN_VALUE;
    }
}
