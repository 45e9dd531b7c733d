package com.google.android.gms.internal.vision;

import android.content.Context;
import android.graphics.Point;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Services barcode engine. ZXing reads the luminance (the NV21 Y plane) of
 * each frame, limited to the formats in the options' mask.
 */
public class BarcodeEngine {
    /** Detector format values, by ZXing format. */
    private static final Map<BarcodeFormat, Integer> FORMATS = new EnumMap<>(BarcodeFormat.class);

    static {
        // Only these four formats are mapped, so mask bits for any other format are ignored, while
        // the Play Services detector also reads others such as QR codes.
        FORMATS.put(BarcodeFormat.CODE_128, 1);
        FORMATS.put(BarcodeFormat.DATA_MATRIX, 16);
        FORMATS.put(BarcodeFormat.EAN_13, 32);
        FORMATS.put(BarcodeFormat.EAN_8, 64);
    }

    public final MultiFormatReader reader = new MultiFormatReader();

    public BarcodeEngine(Context context, BarcodeDetectorOptions options) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (Map.Entry<BarcodeFormat, Integer> format : FORMATS.entrySet()) {
            if ((options.formats & format.getValue()) != 0) {
                formats.add(format.getKey());
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    /** The barcodes found in the frame; none when it holds no code. */
    public List<Barcode> detect(Frame frame) {
        List<Barcode> barcodes = new ArrayList<>();
        // The frame wraps the camera's NV21 array, whose first width * height bytes are the Y
        // plane; it is read in place, as the camera reuses the array only after this returns.
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                frame.imageData.array(), frame.width, frame.height, 0, 0, frame.width, frame.height, false)));
        Result result;
        try {
            result = reader.decodeWithState(bitmap);
        } catch (ReaderException e) {
            // At most one barcode is returned per frame in this stub, whereas the Play Services
            // detector can report several codes found in one frame.
            return barcodes;
        } finally {
            reader.reset();
        }
        Barcode barcode = new Barcode();
        barcode.format = FORMATS.get(result.getBarcodeFormat());
        barcode.rawValue = result.getText();
        ParsedResult parsed = ResultParser.parseResult(result);
        barcode.displayValue = parsed.getDisplayResult();
        barcode.valueFormat = valueFormat(parsed);
        ResultPoint[] points = result.getResultPoints();
        barcode.cornerPoints = new Point[points.length];
        for (int i = 0; i < points.length; ++i) {
            barcode.cornerPoints[i] = new Point(Math.round(points[i].getX()), Math.round(points[i].getY()));
        }
        barcodes.add(barcode);
        return barcodes;
    }

    /** The detector's value format: 3 ISBN, 5 product, 8 URL, 7 any other text. */
    private static int valueFormat(ParsedResult parsed) {
        switch (parsed.getType()) {
            case ISBN:
                return 3;
            case PRODUCT:
                return 5;
            case URI:
                return 8;
            default:
                return 7;
        }
    }
}
