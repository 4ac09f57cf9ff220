// Stand-in for a pigeon reply decoder (R8-merged): turns the Dart side's answer into success or an error.
package common;

import java.util.List;
import java.util.function.Consumer;

import scheduling.PendingReply;

public class ReplyHandler implements Consumer<Object> {
    public final PendingReply reply;
    public final String channelName;

    public ReplyHandler(PendingReply reply, String channelName, int kind) {
        this.reply = reply;
        this.channelName = channelName;
    }

    @Override
    public void accept(Object answer) {
        if (!(answer instanceof List)) {
            reply.error("channel-error", "Unable to establish connection on channel: \"" + channelName + "\".");
        } else if (((List<?>) answer).size() > 1) {
            List<?> list = (List<?>) answer;
            // A third element, the details, is dropped, while pigeon's generated code passes it on
            // with the code and message.
            reply.error((String) list.get(0), (String) list.get(1));
        } else {
            reply.success();
        }
    }
}
