/*
 * Streams a file in fixed 3072-byte chunks. When operation is 1, the constructor first writes a
 * compressed copy through SGCompressUtil and opens that copy; otherwise it opens the given file as
 * is. Callers then call read repeatedly while isProgress returns true. Each full chunk comes back
 * marked not-last, and the first short or empty read closes the stream, drops it through reset,
 * clears isProgress and returns the final chunk marked last. endDecompress works apart from the
 * stream: it expands a compressed file into the path SGCompressUtil derives from it.
 */
package com.sg.welleza.api.hugefile;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.util.SGCompressUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 압축 파일을 잘라서 읽는 클래스.
 */
public class SGWholeCompressManager {
    /**
     * Chunk size; read returns arrays of exactly this length until the final chunk.
     */
    private final int cutLength = 3072;
    private FileInputStream fis = null;
    /**
     * Starts true and is only ever set to false, so one instance reads its file through only once.
     */
    private boolean isProgress = true;
    /**
     * Set only by the String constructor, so it is null in the not-found error arguments when the
     * File constructor was used.
     */
    private String filePath = null;
    private static Logger log = LoggerFactory.getInstance().getLogger(SGWholeCompressManager.class);
    /**
     * The stream is opened here rather than at the first read, so a missing file or a compression
     * failure surfaces from the constructor as SGException.
     */
    public SGWholeCompressManager(File toEJB, int operation) throws SGException {
        // operation 1: 압축, 그 외: 압축 해제
        if (operation == 1) {
            initCompress(toEJB);
        } else {
            initDecompress(toEJB);            
        }
    }

    public SGWholeCompressManager(String toEJB, int operation) throws SGException {
        filePath = toEJB;
        File file = new File(toEJB);
        if (operation == 1) {
            initCompress(file);
        } else {
            initDecompress(file);            
        }
    }
    /**
     * Writes the compressed copy to the path derived from the source file and streams that copy
     * instead of the source.
     */
    private void initCompress(File file) throws SGException {
        String compressFilePath = SGCompressUtil.getCompressFilePath(file);
        if (log.isDebugEnabled()) {
            log.debug("File Length : " + file.length());
            log.debug("Compress File Path : " + compressFilePath);            
        }
        
        try {
            SGCompressUtil.makeCompressFile(file, compressFilePath);
            // Re-pointing file here makes both the opened stream and the logged length refer to
            // the compressed data, not the original.
            file = new File(compressFilePath);
            this.fis = new FileInputStream(file);
            if (log.isDebugEnabled()) {
                log.debug("Compressed File Length : " + file.length());                
            }
        } catch (FileNotFoundException e) {
            Object[] oa = {compressFilePath};
            throw new SGException("sg.common.fileNotFoundHasFileName", oa, e);
        } catch (IOException e) {
            throw new SGException("sg.common.ioexception", e);
        }
    }

    /**
     * Nothing is expanded here; the bytes are streamed exactly as stored, and endDecompress is the
     * only expansion step in this class.
     */
    private void initDecompress(File file) throws SGException {
        if (log.isDebugEnabled()) {
            log.debug("File Length : " + file.length());            
        }
        try {
            this.fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Object[] oa = {filePath};
            throw new SGException("sg.common.fileNotFoundHasFileName", oa, e);
        }
    }
    /**
     * 압축된 파일의 압축을 해제한다.
     * 
     * @param toEJB 압축된 파일 경로
     * @throws SGException
     */
    public void endDecompress(String toEJB) throws SGException {
        String decompressFilePath = SGCompressUtil.getDecompressFilePath(toEJB);
        try {
            SGCompressUtil.makeDecompressFile(toEJB, decompressFilePath);
        } catch (FileNotFoundException e) {
            Object[] oa = {toEJB};
            throw new SGException("sg.common.fileNotFoundHasFileName", oa, e);
        } catch (IOException e) {
            throw new SGException("sg.common.ioexception", e);
        }
    }

    /**
     * 잘린 작업이 완료 되었는지 리턴을 한다. return 작업중 true, 완료시 false
     * @return boolean
     */
    public boolean isProgress() {
        return isProgress;
    }

    /**
     * For example, a 7000-byte file gives 3072 (not last), 3072 (not last), then 856 (last). A
     * 6144-byte file gives two full chunks and then an empty chunk marked last, because only a
     * read returning 0 or less reveals the end.
     */
    public SGHugeFile read() throws SGException {
        byte[] buf = new byte[cutLength];
        try {
            int len = fis.read(buf);
            if (len > 0) {
                // A full buffer does not prove more data follows, so this case keeps the stream
                // open for another call.
                if (len == cutLength) {
                    return new SGHugeFile(buf, false);
                } else {
                    // Trims the buffer so the final chunk carries only the bytes actually read.
                    byte[] temp = new byte[len];
                    System.arraycopy(buf, 0, temp, 0, len);
                    buf = temp;
                    if (log.isDebugEnabled()) {
                        log.debug("Data Length : " + buf.length);
                    }
                    // The stream is closed before reset drops it; after that, calling read again
                    // dereferences null fis and throws NullPointerException rather than
                    // SGException.
                    fis.close();
                    reset();
                    isProgress = false;
                    return new SGHugeFile(buf, true);
                }
            } else {
                fis.close();
                reset();
                isProgress = false;                
                return new SGHugeFile(new byte[0], true);
            }
        } catch (IOException e) {
            throw new SGException("sg.common.ioexception", e);
        }
    }
    /**
     * 파일 사용 완료시 리소스를 해제 한다.(reset)
     */
    public void reset() {
        // Drops the reference without closing the stream; read closes it before calling this.
        fis = null;
    }


}
