// Stand-in for flutter_webrtc's LocalVideoTrack: the capturer's VideoProcessor that runs external frame processors.
package com.cloudwebrtc.webrtc.video;

import com.cloudwebrtc.webrtc.LocalTrack;

import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;

import java.util.ArrayList;
import java.util.List;

public class LocalVideoTrack extends LocalTrack implements VideoProcessor {
    public interface ExternalVideoFrameProcessing {
        /** Returns the frame to pass on: the input itself or a new frame. */
        VideoFrame onFrame(VideoFrame frame);
    }

    private final List<ExternalVideoFrameProcessing> processors = new ArrayList<>();
    private VideoSink sink;

    public void addProcessor(ExternalVideoFrameProcessing processor) {
        synchronized (processors) {
            processors.add(processor);
        }
    }

    public void removeProcessor(ExternalVideoFrameProcessing processor) {
        synchronized (processors) {
            processors.remove(processor);
        }
    }

    @Override
    public void setSink(VideoSink sink) {
        this.sink = sink;
    }

    @Override
    public void onCapturerStarted(boolean success) {
    }

    @Override
    public void onCapturerStopped() {
    }

    /** Runs the processors in order, then hands the last output to the sink (outside the lock). */
    @Override
    public void onFrameCaptured(VideoFrame frame) {
        VideoFrame out = frame;
        synchronized (processors) {
            for (ExternalVideoFrameProcessing processor : processors) {
                out = processor.onFrame(out);
            }
        }
        VideoSink target = sink;
        if (target != null) target.onFrame(out);
    }
}
