/*
 * Small stand-in for the QRGenerator library (androidmads.library.qrgenearator), written for this
 * project. Only the constant the app uses.
 */
package androidmads.library.qrgenearator;

public class QRGContents {
    public static final class Type {
        public static final String TEXT_TYPE = "TEXT_TYPE";
    }
}
