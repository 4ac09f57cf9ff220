// Stand-in for a pigeon void reply (R8-renamed): the Dart side's answer, success or an error, ends here.
package scheduling;

public class PendingReply {
    public void success() {
    }

    public void error(String code, String message) {
    }
}
