/*
 * Plays a GIF one frame at a time. open parses the bytes into frames and records the loop count
 * and scaling flag; move advances the frame cursor and reports whether the animation still runs;
 * draw decodes the current frame and paints it centered on the screen. Callers alternate move and
 * draw, and drawing stops once the last loop ends.
 */
package com.jallevex.mgp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class MgpAnimation {
    
    public boolean open(int adjust, int loop, byte[] buffer) {
        m_adjust = adjust;
        m_loop = loop;
        return create(buffer);
    }
    
    /**
     * At the last frame a loop count of 1 ends the animation, a larger count wraps and counts
     * down, and 0 or less wraps forever. With 3 frames and loop 2: frames 0, 1, 2, wrap with loop
     * 1, frames 0, 1, 2, then finish. Only calls after finishing return false.
     */
    public boolean move() {
        boolean res = true;
        if (!m_finish) {
            if (m_cursor == m_gif.size() - 1) {
                if (m_loop != 1) {
                    m_cursor = 0;
                    if (m_loop > 1) {
                        m_loop--;
                    }
                } else {
                    m_finish = true;
                }
            } else {
                m_cursor++;
            }
        } else {
            res = false;
        }
        return res;
    }
    
    public void draw(MgpGraphics graphics, Canvas canvas) {
        if (!m_finish) {
            byte[] buffer = m_gif.get(m_cursor);
            int width = m_gif.width();
            int height = m_gif.height();
            if (m_adjust != 0) {
                width = graphics.adjust(width);
                height = graphics.adjust(height);
            }
            // Centers the frame, so a frame 100 pixels wide on a 480-pixel screen gets left 190.
            int left = (graphics.getScreenWidth() - width) / 2;
            int top = (graphics.getScreenHeight() - height) / 2;
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inDither = true;
            option.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Each draw decodes the frame bytes anew into an ARGB_8888 bitmap.
            Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, option);
            RectF rect = new RectF(left, top, left + width, top + height);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(bitmap, null, rect, paint);
        }
    }
    
    private boolean create(byte[] buffer) {
        m_gif = new MgpGif();
        // A true result means the bytes parsed into at least one frame, so move and draw have a
        // frame to index.
        return m_gif.make(buffer, buffer.length) && m_gif.size() != 0;
    }
    
    // Gif member
    private MgpGif m_gif = null;
    
    // Used to record finish flag
    private boolean m_finish = false;
    
    // Used to record gif cursor
    private int m_cursor = 0;
    
    // Used to record the type according to which adjust
    private int m_adjust = 0;
    
    // Used to record the loop times
    private int m_loop = 0;
    
}
