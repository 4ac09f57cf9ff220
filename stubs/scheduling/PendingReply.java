// Stand-in for a pigeon void reply (R8-renamed): records whether the Dart side answered with success or an error.
package scheduling;

public class PendingReply {
    public boolean succeeded;
    public String errorCode;
    public String errorMessage;

    public void success() {
        succeeded = true;
    }

    public void error(String code, String message) {
        errorCode = code;
        errorMessage = message;
    }
}
