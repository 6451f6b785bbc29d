/*
 * Works out video frame sizes for the encoder from the display size, an optional cap and a
 * preferred size, keeping the aspect ratio and rounding up to the encoder's alignment. The
 * constructor fills displaySize, preferredSize and alignment from the default display, the
 * camcorder profile and, on Lollipop and later, the AVC encoder's capabilities. clamp caps a
 * desired size by maxSize and then preferredSize, and scales it down through scaleToFit when
 * either cap bites. The aligned getters pass that result through alignTo. Every getter reads the
 * fields as they stand at call time, so the setters change later results.
 */
package com.galsario.m360;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.util.Range;
import android.view.Display;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SizeCalculator {
    private final Logger log = LoggerFactory.getLogger("ST-M360");
    private final Context context;
    /**
     * Optional upper bound set through setMaxSize; while null, clamp applies no cap from it.
     */
    private Point maxSize;
    /**
     * Holds the last source that succeeded: 1280x720 first, then the camcorder profile size, then
     * the encoder's largest supported width and height.
     */
    private Point preferredSize;
    /**
     * Per-axis rounding step used by the aligned getters; 2x2 unless the encoder reports its own
     * alignment.
     */
    private Point alignment;
    private Point displaySize;

    public SizeCalculator(Context context) {
        this.context = context;
        preferredSize = new Point(1280, 720);
        alignment = new Point(2, 2);

        // getRealSize is added since android 4.2 api 17
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        displaySize = new Point();
        // getRealSize includes areas taken by system decorations, which getSize leaves out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(displaySize);
        } else {
            display.getSize(displaySize);
        }
        log.info("Display size:{}x{}", displaySize.x, displaySize.y);

        // Fall back to the high quality profile of camera 1
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        if (profile == null) {
            profile = CamcorderProfile.get(1, CamcorderProfile.QUALITY_HIGH);
        }

        if (profile != null) {
            log.info("CamcorderProfile {}x{} frameRate:{} bitRate:{}",
                    profile.videoFrameWidth,
                    profile.videoFrameHeight,
                    profile.videoFrameRate,
                    profile.videoBitRate);

            preferredSize = new Point(profile.videoFrameWidth, profile.videoFrameHeight);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                MediaCodec codec = MediaCodec.createEncoderByType(VideoEncoder.MIME_TYPE);
                MediaCodecInfo mediaCodecInfo = codec.getCodecInfo();
                MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(VideoEncoder.MIME_TYPE);
                MediaCodecInfo.VideoCapabilities videoCaps = capabilities.getVideoCapabilities();
                Range<Integer> widthRange = videoCaps.getSupportedWidths();
                Range<Integer> heightRange = videoCaps.getSupportedHeights();

                log.info("VideoCapabilities min:{}x{} max:{}x{} alignment:{}x{}",
                        widthRange.getLower(),
                        heightRange.getLower(),
                        widthRange.getUpper(),
                        heightRange.getUpper(),
                        videoCaps.getWidthAlignment(),
                        videoCaps.getHeightAlignment()
                );

                // This overrides the camcorder size, so on Lollipop and later the encoder's
                // maximum dimensions become the preferred size.
                preferredSize = new Point(widthRange.getUpper(), heightRange.getUpper());
                alignment = new Point(videoCaps.getWidthAlignment(), videoCaps.getHeightAlignment());
                codec.release();
            } catch (IOException e) {
                log.error("Failed to create codec\n", e);
            } catch (IllegalArgumentException e) {
                log.error("Failed to get codec capability\n", e);
            }
        }
    }

    /**
     * The longer display side goes to width for landscape and to height for any other orientation
     * value. Example: a 1080x2340 display asked for portrait yields 1080x2340 before clamping.
     */
    public Point getSizeForOrientation(int orientation) {
        int maxWidth = displaySize.x;
        int maxHeight = displaySize.y;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                maxWidth = Math.max(displaySize.x, displaySize.y);
                maxHeight = Math.min(displaySize.x, displaySize.y);
                break;
            default:
                maxWidth = Math.min(displaySize.x, displaySize.y);
                maxHeight = Math.max(displaySize.x, displaySize.y);
                break;
        }
        return clamp(maxWidth, maxHeight);
    }

    /**
     * Example: 1080x2340 with preferredSize 1920x1080 and no maxSize gives fit 1080x1080. Because
     * the height changed, scaleToFit returns 498x1080. When neither cap reduces anything, the
     * desired size comes back unchanged.
     */
    public Point clamp(int desiredWidth, int desiredHeight) {
        int fitWidth = desiredWidth;
        int fitHeight = desiredHeight;

        if (maxSize != null) {
            // limited by max size
            fitWidth = Math.min(desiredWidth, maxSize.x);
            fitHeight = Math.min(desiredHeight, maxSize.y);
        }

        if (preferredSize != null) {
            // limited by preferred size
            fitWidth = Math.min(fitWidth, preferredSize.x);
            fitHeight = Math.min(fitHeight, preferredSize.y);
        }

        if (desiredWidth != fitWidth || desiredHeight != fitHeight) {
            // keep aspect ratio
            return scaleToFit(desiredWidth, desiredHeight, fitWidth, fitHeight);
        }
        return new Point(desiredWidth, desiredHeight);
    }

    public Point getAlignedSizeForOrientation(int orientation) {
        Point size = getSizeForOrientation(orientation);
        return alignment != null ? alignTo(size, alignment) : size;
    }

    public Point getAlignedSize(int desiredWidth, int desiredHeight) {
        Point size = clamp(desiredWidth, desiredHeight);
        return alignment != null ? alignTo(size, alignment) : size;
    }

    Point alignTo(Point size, Point alignment) {
        return new Point(alignValue(size.x, alignment.x), alignValue(size.y, alignment.y));
    }

    // rounds value up to a multiple of align (a power of two)
    int alignValue(int value, int align) {
        return (value + (align - 1)) & ~(align - 1);
    }

    /**
     * The box's width-to-height ratio is compared with the desired ratio. A relatively wider box
     * makes height the binding limit; otherwise width is. Example: desired 1080x2340 into
     * 1080x1080 gives a ratio of 0.4615 against 1.0, so y = 1080 and x = round(1080 * 0.4615) =
     * 498. When the box exceeds the desired size on both axes, the desired size is returned.
     */
    Point scaleToFit(int desiredWidth, int desiredHeight, int width, int height) {
        Point fit = new Point(desiredWidth, desiredHeight);
        if (width <= desiredWidth || height <= desiredHeight) {
            final float aspectRatio = 1f * desiredWidth / desiredHeight;
            float scaleFactor = 1f * width / height;
            if (scaleFactor > aspectRatio) {
                fit.y = Math.min(desiredHeight, height);
                fit.x = Math.round(fit.y * aspectRatio);
            } else {
                fit.x = Math.min(desiredWidth, width);
                fit.y = Math.round(fit.x / aspectRatio);
            }
        }

        return fit;
    }

    public void setMaxSize(Point maxSize) {
        this.maxSize = maxSize;
    }

    void setDisplaySize(Point displaySize) {
        this.displaySize = displaySize;
    }

    void setPreferredSize(Point preferredSize) {
        this.preferredSize = preferredSize;
    }

    void setAlignment(Point alignment) {
        this.alignment = alignment;
    }
}
