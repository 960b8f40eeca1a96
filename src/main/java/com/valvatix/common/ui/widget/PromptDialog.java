/*
 * Shows a prompt dialog whose content comes from a binary message. The constructor parses the
 * bytes with the inner TDataInput reader in a fixed order: style byte, title, message, two button
 * labels and two ints. onCreate then fills one of two layouts, chosen by whether the style byte is
 * zero. Both buttons dismiss the dialog and report the two parsed ints plus a result code to
 * native code through GameUtilJni. The back key runs only the listener set through
 * setCancelCallBack.
 */
package com.valvatix.common.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasalia.game.ddz.douyu.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.cocos2dx.util.GameUtilJni;

/**
 * 自定义窗口
 *
 */
public class PromptDialog extends Dialog {

    private ImageView ivGril;
    private TextView tvMsg;
    private Button btnConfirm;
    private Button btnCancel;
    Context mContext;
    /**
     * Indexed by grilId only when grilId is nonzero, so with four entries the usable values are 1
     * to 3.
     */
    private int image[] = {
            R.drawable.prompt_dialog_girl1,
            R.drawable.prompt_dialog_girl1,
            R.drawable.prompt_dialog_girl2,
            R.drawable.prompt_dialog_girl3};
    private String confirmText;
    private String cancelText;
    private String msg;
    private int grilId;
    private TDataInput tdios;
    private int eventId;
    private int eventParam;
    private String titles;//标题
    private TextView tvTitle;

    View.OnClickListener confirmCallBack, cancelCallBack;

    /**
     * Parsing happens here, so every text and event field is set before onCreate reads it.
     */
    public PromptDialog(Context context, byte[] obj) {
        super(context, com.brasalia.pay.R.style.dialog);
        mContext = context;
        parser(obj);
    }

    /**
     * The reads must follow the wire order; multi-byte numbers are little-endian because the
     * reader is built with isFront false.
     */
    private void parser(byte[] obj) {
        tdios = new TDataInput(obj);
        // readByte returns a signed byte, and it returns 0 when the active mark has no bytes left.
        grilId = tdios.readByte();
        String title = tdios.readUTFByte();
        // readUTFByte gives null for a zero length, so an empty title falls back to the fixed
        // default.
        if (title != null && title.length() > 0) {
            titles = title;
        } else {
            titles = "提示";
        }
        // The message length prefix is two bytes, for example 0x0A 0x00 means 10 bytes of text.
        msg = tdios.readUTFShort();
        // A null label, which comes from a zero-length string, later hides that button.
        confirmText = tdios.readUTFByte();
        cancelText = tdios.readUTFByte();
        eventId = tdios.readInt();
        eventParam = tdios.readInt();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_prompt_dialog);
        // Zero selects the plain layout with a title; nonzero selects the layout with a picture
        // from the image table.
        if (grilId == 0) {
            findViewById(R.id.rel2).setVisibility(View.VISIBLE);
            findViewById(R.id.rel1).setVisibility(View.INVISIBLE);
            //标题内容设置
            tvTitle = (TextView) this.findViewById(com.brasalia.pay.R.id.title);
            tvTitle.setText(titles);

            tvMsg = (TextView) this.findViewById(R.id.tvMsg2);
            if (msg != null) {
                tvMsg.setText(Html.fromHtml(msg));
            }
            btnConfirm = (Button) this.findViewById(R.id.btnConfir2);
            btnConfirm.setOnClickListener(new ConfirmCallBack());
            if (confirmText != null) {
                btnConfirm.setText(confirmText);
            } else {
                btnConfirm.setVisibility(View.GONE);
            }
            btnCancel = (Button) this.findViewById(R.id.btnCancel2);
            btnCancel.setOnClickListener(new CancelCallBack());
            if (cancelText != null) {
                btnCancel.setText(cancelText);
            } else {
                btnCancel.setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.rel2).setVisibility(View.INVISIBLE);
            findViewById(R.id.rel1).setVisibility(View.VISIBLE);
            ivGril = (ImageView) this.findViewById(R.id.common_girl);
            ivGril.setBackgroundResource(image[grilId]);

            tvMsg = (TextView) this.findViewById(R.id.tvMsg);
            if (msg != null) {
                tvMsg.setText(Html.fromHtml(msg));
            }
            btnConfirm = (Button) this.findViewById(R.id.btnConfir);
            btnConfirm.setOnClickListener(new ConfirmCallBack());
            if (confirmText != null) {
                btnConfirm.setText(confirmText);
            } else {
                btnConfirm.setVisibility(View.GONE);
            }
            btnCancel = (Button) this.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new CancelCallBack());
            if (cancelText != null) {
                btnCancel.setText(cancelText);
            } else {
                btnCancel.setVisibility(View.GONE);
            }

        }
    }


    /**
     * This only has an effect after onCreate has run, because btnCancel is null before that.
     */
    public void setBtnCancelGone() {
        if (btnCancel != null)
            btnCancel.setVisibility(View.GONE);
    }

    public void setConfirmCallBack(View.OnClickListener confirmCallBack) {
        this.confirmCallBack = confirmCallBack;
    }

    public void setCancelCallBack(View.OnClickListener cancelCallBack) {
        this.cancelCallBack = cancelCallBack;
    }

    /**
     * super.onBackPressed cancels the dialog, and CancelCallBack is not involved, so no native
     * event is sent from here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (cancelCallBack != null) {
            cancelCallBack.onClick(new View(mContext));
        }
    }

    @Override
    public void show() {
        // Any exception from showing the window is printed and swallowed, so callers continue
        // normally.
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private class ConfirmCallBack implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The dialog is dismissed before the native callback runs.
            dismiss();
            // 1 确定
            GameUtilJni.onPlatPromptEvent(eventId, eventParam, 1);
        }

    }

    private class CancelCallBack implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismiss();
            // 2 取消
            GameUtilJni.onPlatPromptEvent(eventId, eventParam, 2);
        }

    }

    /**
     * Sequential reader over a byte array, with optional length limits (marks) that cap how many
     * bytes may be read. Numbers are little-endian unless isFront is true.
     */
    class TDataInput extends ByteArrayInputStream {
        public static final String normalEnc = "UTF-8";
        private boolean isFront = false;
        private MDataMark _frontMark = null;
        private MDataMark _curMark = null;
        private boolean isMarkLen = false;
        private long markLen = 0;

        public TDataInput(byte[] buf) {
            super(buf);
        }

        public TDataInput(byte[] buf, boolean isFront) {
            super(buf);
            this.isFront = isFront;
        }

        public void setFront(boolean isFront) {
            this.isFront = isFront;
        }

        public boolean isFront() {
            return isFront;
        }

        public int readInt() {
            return readInt(isFront);
        }

        public short readShort() {
            return readShort(isFront);
        }

        /**
         * The byte is returned signed, so 0xFF becomes -1.
         */
        public byte readByte() {
            if (!isCanRead(1))
                return 0;
            return (byte) read();
        }

        /**
         * When fewer than four bytes are allowed by the mark, nothing is consumed and 0 is
         * returned.
         */
        public int readInt(boolean isFront) {
            int tmp = 0;
            if (isCanRead(4)) {
                byte[] tmps = new byte[4];
                read(tmps, 0, tmps.length);
                tmp = getIntByBytes(tmps, isFront);
            }
            return tmp;
        }

        public short readShort(boolean isFront) {
            short tmp = 0;
            if (isCanRead(2)) {
                byte[] tmps = new byte[2];
                read(tmps, 0, tmps.length);
                tmp = getShortByBytes(tmps, isFront);
            }
            return tmp;
        }

        public String readUTFShort() {
            String str = null;
            if (!isCanRead(2))
                return str;
            // The two-byte length is signed, so lengths of 0x8000 or more come out negative and
            // readUTFData returns null.
            int utfLen = readShort();
            str = readUTFData((short) utfLen);
            return str;
        }

        public String readUTFByte() {
            String str = null;
            if (!isCanRead(1))
                return str;
            // 长度按无符号字节读取
            int utfLen = this.read();
            str = readUTFData((short) utfLen);
            return str;
        }

        private String readUTFData(short utfLen) {
            String str = null;
            // If the buffer holds fewer bytes than utfLen, read copies what remains and the rest
            // of tmp stays zero.
            if (isCanRead(utfLen) && utfLen > 0) {
                byte[] tmp = new byte[utfLen];
                read(tmp, 0, tmp.length);
                str = getUTF8String(tmp);
            }
            return str;
        }

        public String readUTF(int utfLen) {
            return readUTFData((short) utfLen);
        }

        public String getUTF8String(byte[] data) {
            String str = null;
            if (data == null || data.length <= 0)
                return str;
            int pos = -1;
            try {
                // The loop does not stop early, so pos ends at the last zero byte. For example,
                // "ab\0" gives pos 2 and decodes to "ab".
                for (int i = 0; i < data.length; i++) {
                    if (data[i] == 0)//字符串結尾
                        pos = i;
                }
                // A zero at index 0 with no later zero leaves str null. With no zero at all, the
                // whole array is decoded.
                if (pos != 0) {
                    if (pos == -1)
                        pos = data.length;
                    str = new String(data, 0, pos, normalEnc).trim();
                }
            } catch (Exception e) {
                // Decodes with the platform default charset if UTF-8 decoding throws.
                str = new String(data).trim();
            }
            return str;
        }

        public boolean readBoolean() {
            boolean result = false;
            byte b = readByte();
            if (b == 1) {
                result = true;
            }
            return result;
        }

        public long getLongByBytes(byte[] bDatas, boolean isFront) {
            if (bDatas == null)
                return -1;
            return getDataByBytes(bDatas, isFront);
        }

        public int getIntByBytes(byte[] bDatas, boolean isFront) {
            if (bDatas == null)
                return -1;
            return (int) getDataByBytes(bDatas, isFront);
        }

        public short getShortByBytes(byte[] bDatas, boolean isFront) {
            if (bDatas == null)
                return -1;
            return (short) getDataByBytes(bDatas, isFront);
        }

        /**
         * Byte i is shifted left by 8*i. For example, {0x01,0x02} gives 0x0201 = 513, and with
         * isFront true the bytes are taken reversed, giving 0x0102 = 258.
         */
        public long getDataByBytes(byte[] bDatas, boolean isFront) {
            long tmp = 0;
            if (bDatas == null)
                tmp = 0;
            else
                for (int i = 0; i < bDatas.length; i++) {
                    int tmpI = i;
                    if (isFront)
                        tmpI = bDatas.length - 1 - i;
                    tmp |= (long) (bDatas[tmpI] & 0xFF) << (i * 8);
                }
            return tmp;
        }

        /**
         * Reads size bytes at an absolute position without moving the stream, because pos is
         * restored afterwards.
         */
        public byte[] readBytes(int pos, int size) {
            byte[] result = null;
            if (!isCanRead(size) || size < 0 || size > buf.length || pos >= buf.length || pos < 0)
                return result;
            try {
                int tmpPos = this.pos;
                result = new byte[size];
                this.pos = pos;
                read(result);
                this.pos = tmpPos;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        public byte[] readBytes(int size) {
            if (!isCanRead(size))
                return null;
            byte[] result = new byte[size];
            try {
                read(result);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        public byte[] readBytes() {
            if (!isCanRead(1))
                return null;
            // available() is count minus pos, so this takes every remaining byte.
            byte[] result = new byte[available()];
            try {
                read(result);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * With no active mark this is always true. Otherwise the allowance is the mark length
         * minus the bytes read since it was set; a mark of 10 set at pos 4 with pos now 12 allows
         * 2.
         */
        public boolean isCanRead(int len) {
            boolean result = true;
            if (_curMark != null && _curMark._isMarkData) {
                long markLen = _curMark._markLen - this.getMarkBytes(_curMark._pos);
                if (markLen < len) {
                    result = false;
                }
            }
            return result;
        }

        /**
         * Single-level variant: it records the length in isMarkLen and markLen, and
         * unMark(long,long) later skips past the rest.
         */
        public int markLen(int len) {
            MDataMark mark = new MDataMark();
            mark._isMarkData = true;
            mark._markLen = len;

            mark._pos = pos;
            isMarkLen = true;
            markLen = len;

            return pos;
        }

        /**
         * A nested mark stores how many bytes the outermost mark still allowed when it was
         * created, in _frontMarkLen, so unMark can restore the outer limit.
         */
        public MDataMark markData(long len) {
            if (len <= 0) {
                return null;
            }
            MDataMark mark = new MDataMark();
            mark._isMarkData = true;
            mark._markLen = len;
            mark._pos = pos;
            if (_frontMark != null && _frontMark._isMarkData) {
                mark._frontMarkLen = _frontMark._markLen - this.getMarkBytes(_frontMark._pos);
            }

            _curMark = mark;
            if (_frontMark == null) {
                _frontMark = mark;
            }

            return mark;
        }

        public long unMark(MDataMark mark) {
            if (mark == null) {
                return 0;
            }
            // Skips whatever part of the marked region was not read, so the stream ends up just
            // past it.
            long markLen = mark._markLen - this.getMarkBytes(mark._pos);

            long result = skip(markLen);
            if (mark._isMarkData) {
                mark._isMarkData = false;
                _curMark = null;
                if (_frontMark == mark) {
                    _frontMark = null;
                } else if (mark._frontMarkLen > 0) {
                    // Restores the outer limit for the remaining outer bytes. For example, an
                    // outer mark of 20 at pos 0 with an inner mark of 8 set at pos 5 has
                    // _frontMarkLen 15; after skipping to pos 13 the new mark allows 7, ending at
                    // 20.
                    MDataMark newMark = this.markData(mark._frontMarkLen - mark._markLen);
                    if (_frontMark != null) {
                        _frontMark.copy(newMark);
                    }
                }
                mark._markLen = 0;
            } else {
                result = 0;
            }

            return result;
        }

        public long getMarkLen() {
            // Integer.MAX_VALUE signals that no length mark is active.
            if (!isMarkLen)
                return Integer.MAX_VALUE;

            return markLen;
        }

        public long unMark(long markLen, long pos) {
            long result = 0;
            // The remaining length is the marked length minus the bytes read since pos.
            markLen = markLen - this.getMarkBytes(pos);
            if (isMarkLen) {
                this.markLen = 0;
                isMarkLen = false;
                this.mark = 0;
                result = skip(markLen);
            }
            return result;
        }

        public int mark() {
            mark = pos;
            return this.mark;
        }

        /**
         * Bytes consumed since the given position.
         */
        public long getMarkBytes(long mark) {
            return pos - mark;
        }

        public int getPos() {
            return pos;
        }

        public int getMark() {
            return mark;
        }


        /**
         * Holds one limit: the start position, the allowed length, the outer remaining length and
         * whether it is active.
         */
        public class MDataMark {
            long _markLen = 0;
            long _pos = 0;
            long _frontMarkLen = 0;
            boolean _isMarkData = false;

            public void copy(MDataMark mark) {
                if (mark != null) {
                    this._markLen = mark._markLen;
                    this._pos = mark._pos;
                    this._frontMarkLen = mark._frontMarkLen;
                    this._isMarkData = mark._isMarkData;
                }
            }
        }


    }

}
