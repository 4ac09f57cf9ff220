// Stand-in for a pigeon reply lambda (R8-merged, kind 2): a one-item list is success, a longer list an error, anything
// else a channel error; the outcome goes to the callback (a Consumer of the failure, null on success).
package replies;

import java.util.List;
import java.util.function.Consumer;

public class ReplyAdapter implements Consumer<Object> {
    public final Object callback;

    public ReplyAdapter(Object callback, int kind) {
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void accept(Object reply) {
        Consumer<Throwable> result = (Consumer<Throwable>) callback;
        if (!(reply instanceof List)) {
            result.accept(new IllegalStateException("channel-error: Unable to establish connection on channel."));
        } else if (((List<?>) reply).size() > 1) {
            List<?> list = (List<?>) reply;
            result.accept(new IllegalStateException(list.get(0) + ": " + list.get(1)));
        } else {
            result.accept(null);
        }
    }
}
