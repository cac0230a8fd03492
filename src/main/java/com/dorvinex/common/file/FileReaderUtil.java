package com.dorvinex.common.file;

import java.io.FileInputStream;

import org.mozilla.universalchardet.UniversalDetector;

public class FileReaderUtil {

    /**
     * Detects the character set of the given file.
     *
     * @return the detected charset name, or null if none was detected or the file could not be read
     */
    public static String detectCharset(String filePath) {
        String s = null;
        try {
            FileInputStream fin = new FileInputStream(filePath);
            byte buffer[] = new byte[4096];
            int bytesRead = 0;
            UniversalDetector detector = new UniversalDetector(null);
            bytesRead = fin.read(buffer);
            // Feeds 4096-byte chunks until end of file or until the detector reports it is done.
            // dataEnd must follow so a result can come from partial input.
            while (bytesRead > 0) {
                if (detector.isDone()) {
                    break;
                }
                detector.handleData(buffer, 0, bytesRead);
                bytesRead = fin.read(buffer);
            }
            detector.dataEnd();
            // Null when the detector could not decide.
            s = detector.getDetectedCharset();
            detector.reset();
            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return s;
    }

}
