package zenvetia.core.provider.cipher;

/**
 * This class implements PKCS5 Padding
 */

final class PaddingPKCS5 extends Padding
{
    /**
     *
     * Constructor with a specified Mode
     * 
     * @param mode
     *                the mode instance
     *  
     */
    PaddingPKCS5(Mode mode)
    {
        super(mode);
    }

    /**
     *
     * Pad a data with remained data of current context
     * This method is called by a modeRenew and a padFinal in Mode
     * 
     * @param data
     *                the datas plained
     * @return the corePaded data
     *  
     */
    final byte[] corePad(byte[] data, int offIn)
    {

        if (data==null) data= new byte[0];
     
        // The pad length is always 1 to blockSize, never 0, so a full block is added when the data
        // already fills one; e.g. block size 16 with 5 bytes pending: 16 - 5 % 16 = 11 bytes of
        // value 11.
        int padSize = getPadSize(offIn);

        byte[] enc = new byte[padSize + offIn];

        System.arraycopy(data, 0, enc, 0, offIn);

        for (int i = 0; i < padSize; i++)
        {
            enc[(offIn + i)] = (byte) padSize;
        }
        return enc;
    }

    /**
     * Unpad ciphered data
     * 
     * @return the length of the data without padding, or -1 if the padding is invalid
     */
    final int coreUnPad(byte[] buf, int offset)
    {
        // The last byte gives the pad length; offset is the length of the decrypted data.
        int padLength = buf[offset - 1];
        if ((padLength < 1) || (padLength > getBlockSize()) || (padLength > offset))
        { //Padding Size
            return -1;
        }
        // The byte read at offset - 1 is the first padding byte, so checking starts one byte
        // earlier.
        for (int i = 1; i < padLength; i++)
        { //Compare The Values Of Padding
            if (buf[(offset - 1 - i)] != padLength)
            {
                return -1;
            }
        }
        return offset - buf[(offset - 1)];
    }

    final int getPadSize(int curSize)
    {
        int blockSize = getBlockSize();
        return blockSize - (curSize + getBufSize()) % blockSize;
    }
}
