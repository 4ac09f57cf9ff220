// Stand-in for camera_android's pigeon codec holder: the message codec its event channels use.
package scheduling;

import messaging.ChannelCodec;

public class PigeonCodecs {
    public static ChannelCodec codec = new ChannelCodec();
}
