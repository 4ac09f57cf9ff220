// Stand-in for camera_android's posted event holder (R8-renamed): the event API it reports through.
package pigeon;

public class PigeonRequestHolder {
    public final Object request;

    public PigeonRequestHolder(Object request) {
        this.request = request;
    }
}
