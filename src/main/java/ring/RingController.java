package ring;

/** Type of LanrorelDndPlugin.ringController, which nothing sets or reads. */
public final class RingController {
    private RingController() {}
}
