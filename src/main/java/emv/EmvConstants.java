/*
 * Byte constants for EmvReader: the SELECT command header and the status words compared against
 * card responses.
 */
package emv;

public interface EmvConstants {

    byte[] selectHeader = {};

    byte[] save = {
    };

    byte[] status6A82_FileNotFound = {
    };

    byte[] status6E00 = {
    };

    byte[] status6A81 = {
    };

    byte[] emptyStatus = {};

    byte[] ffBytes = {
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
    };

    byte[] err666 = {};

}
