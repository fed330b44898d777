package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ML Kit (not served here): the text found in a picture, in blocks of lines.
 */
public class Text {

    private final String mText;
    private final List<TextBlock> mTextBlocks;

    public Text(String text, List<TextBlock> textBlocks) {
        mText = text;
        mTextBlocks = textBlocks;
    }

    public String getText() {
        return mText;
    }

    public List<TextBlock> getTextBlocks() {
        return mTextBlocks;
    }

    /**
     * Unlike ML Kit's TextBlock, this one has no text or bounding box of its own, only its list of
     * lines.
     */
    public static class TextBlock {
        private final List<Line> mLines = new ArrayList<>();

        public List<Line> getLines() {
            return mLines;
        }
    }

    public static class Line {
        private final String mText;
        private final Rect mBoundingBox;

        public Line(String text, Rect boundingBox) {
            mText = text;
            mBoundingBox = boundingBox;
        }

        public String getText() {
            return mText;
        }

        public Rect getBoundingBox() {
            return mBoundingBox;
        }
    }
}
