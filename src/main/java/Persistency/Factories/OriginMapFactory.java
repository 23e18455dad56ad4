/*
 * Loads per-individual origin records, each two doubles and a label, and lines them up with an
 * individual list. Each reader first fills four parallel arrays from the file in file order.
 * copyOrigin then stores an Origin at each listed individual's index. Ids missing from the list
 * are dropped, and listed individuals absent from the file keep a null slot in the array given to
 * OriginMap.
 */
package Persistency.Factories;

import Model.IndividualList;
import Model.Origin;
import Model.OriginMap;

import Persistency.BinarySignature;

import Utils.FileUtils;
import Utils.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class OriginMapFactory {
    public static OriginMap loadOriginMap(IndividualList iList, String path) throws IOException{
        Log.log("Loading origin map ["+path+"]");
        if(BinarySignature.isBinaryFormat(path)){
            return loadBinaryOriginMap(iList, path);
        } else {
            return loadTextOriginMap(iList, path);
        }
    }
    private static OriginMap loadBinaryOriginMap(IndividualList iList, String path) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            byte sig[] = new byte[BinarySignature.BINARY_SIGNATURE.length];
            in.read(sig);
            // The binary layout after the signature is a count, then that many ids, first doubles,
            // second doubles and labels, each as a block.
            int nInd = in.readInt();
            String ids[] = FileUtils.readStringArray(in, nInd);
            double d0[] = FileUtils.readDoubleArray(in, nInd);
            double d1[] = FileUtils.readDoubleArray(in, nInd);
            String lbls[] = FileUtils.readStringArray(in, nInd);
            Origin origins[] = new Origin[iList.size()];
            copyOrigin(ids,d0,d1,lbls,iList,origins);
            return new OriginMap(iList, origins);
        }
    }
    private static OriginMap loadTextOriginMap(IndividualList iList, String path) throws IOException {        
        try (BufferedReader f = new BufferedReader(new FileReader(path))) {
            // Arrays are sized by the line count, and each line must carry an id, two parseable
            // numbers and a label, or tokenizing or parsing throws.
            int nLines = FileUtils.lineCount(path);
            String hapIds[] = new String[nLines];
            double d0[] = new double[nLines];
            double d1[] = new double[nLines];
            String lbls[] = new String[nLines];
            String line;
            int i=0;
            while((line = f.readLine())!=null){
                StringTokenizer st = new StringTokenizer(line);
                hapIds[i] = st.nextToken();
                d0[i] = Double.parseDouble(st.nextToken());
                d1[i] = Double.parseDouble(st.nextToken());
                lbls[i] = st.nextToken();
                i++;
            }
            Origin origins[] = new Origin[iList.size()];
            copyOrigin(hapIds,d0,d1,lbls,iList,origins);
            return new OriginMap(iList, origins);
        }
    }    
    /**
     * If an id appears more than once, the later row overwrites the earlier one at the same index.
     */
    private static void copyOrigin(String ids[],double d0[],double d1[],String lbls[], IndividualList iList, Origin origins[]) {
        for(int n=0; n<ids.length; n++){
            if(iList.hasIndividual(ids[n])){
                origins[iList.getIndividualIdx(ids[n])] = new Origin(d0[n], d1[n],lbls[n]);
            }    
        }
    }
}
