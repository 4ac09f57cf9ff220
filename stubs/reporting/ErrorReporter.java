// Stand-in for a method-call result wrapper (R8-renamed): passes each answer on to the result it wraps.
package reporting;

import io.flutter.plugin.common.MethodChannel;

public class ErrorReporter implements MethodChannel.Result {
    public final Object delegate;

    public ErrorReporter(Object delegate) {
        this.delegate = delegate;
    }

    @Override
    public void success(Object result) {
        ((MethodChannel.Result) delegate).success(result);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        ((MethodChannel.Result) delegate).error(errorCode, errorMessage, errorDetails);
    }

    @Override
    public void notImplemented() {
        ((MethodChannel.Result) delegate).notImplemented();
    }
}
