package zenvetia.core.crypto.asn1;

import java.util.StringTokenizer;

public final class ObjectIdentifier2 extends RawValue {

    public ObjectIdentifier2() {
        tagNum = TAG_OID;
    }
    
    public ObjectIdentifier2(String dottedString) {
    	
    	tagNum = TAG_OID;
    	
    	StringTokenizer stringtokenizer = new StringTokenizer(dottedString, ".", false);
        // Needs at least two numeric arcs, since arcs[1] is read below.
        int arcs[] = new int[stringtokenizer.countTokens()];
        for(int i = 0; i < arcs.length; i++)
        	arcs[i] = Integer.parseInt(stringtokenizer.nextToken());
        
        // arcs from the last down to the third, each written base-128 from its low end
        byte temp[] = new byte[50];
        int i = 0;
        int k = arcs.length - 1;
        
        while(k > 1){
        	int l = arcs[k];
        	boolean lowest = true;
        	
        	do{
        		temp[i] = (byte)(l & 0x7f | 0x80);
        		// The first group written for an arc is its lowest, which ends the arc once the
        		// bytes are reversed, so its 0x80 continuation bit is cleared.
        		if(lowest)
        			temp[i] &= 0x7f;
        		lowest = false;
        		l >>>= 7;
        		i++;
        	}while(l != 0);
        	
        	k--;
        }
        
        // temp holds the groups in reverse, so copying from its end puts them in order and leaves
        // index 0 free for the first octet.
        byte octets[] = new byte[i + 1];
        for(int j = 1; j < octets.length; j++)
        	octets[j] = temp[i - j];

        // For 1.2.840, 840 = 6*128+72 became 0x86 0x48 and this line gives 40*1+2 = 0x2A, so
        // contents = 2A 86 48.
        octets[0] = (byte)(40 * arcs[0] + arcs[1]);
        contents = octets;
    }

    public static Asn1Object parse(byte in[], int pos[]) throws Asn1Exception2 {
        ObjectIdentifier2 oid = new ObjectIdentifier2();
        oid.doDecode(in, pos);
        return oid;
    }

    public final String toDottedString(){
        StringBuffer stringbuffer = new StringBuffer();
        int j = 0;
        stringbuffer.append(contents[0] / 40);
        stringbuffer.append("." + contents[0] % 40);
        for(int i = 1; i < contents.length; i++){
            // A clear top bit ends an arc; groups gather 7 bits at a time in j, so 0x86 0x48 gives
            // 6<<7|72 = 840.
            if((contents[i] & 0x80) == 0){
                j = j << 7 | contents[i] & 0x7f;
                stringbuffer.append("." + j);
                j = 0;
            } else {
                j = j << 7 | contents[i] & 0x7f;
            }
        }

        return stringbuffer.toString();
    }

    @Override
    public final void info(int i){
        depth = i + 1;
        spit();
        System.out.print("OBJECT IDENTIFIER ");
        System.out.println(toDottedString());
    }
}
