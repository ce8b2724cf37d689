/*
 * Builds CPCL-style printer commands in a string buffer and writes them to an output stream. A
 * label starts with beginInstruction, which resets the buffer and writes the header.
 * printCPCLString, printImage and the CENTER line append commands, and endInstructionFlush or
 * endPrintForStr appends the terminators and sends the whole buffer as GBK bytes. printString,
 * printNextLine, printSeparateLine and non-centered printStrWithAlign skip the buffer and write
 * text straight through the charset writer to the same stream. The no-arg constructor leaves the
 * buffer, writer and stream null, so on such an instance only printImageString, getGbkStr and the
 * static compressPic are usable.
 */
package com.bririren.epb_handheld.bluetoothdevice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.github.promeg.pinyinhelper.Pinyin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class PrinterManagerForCPCL {
	private StringBuffer buffer ;
	/**
	 * Encodes with the constructor's charset and serves the direct-text methods; buffered commands
	 * are always encoded as GBK instead.
	 */
	private OutputStreamWriter writer = null;
	private OutputStream outputStream = null;
	private String dpi;

	public PrinterManagerForCPCL() throws IOException {

	}

	/**
	 * 构造方法
	 * 
	 * @param outputStream
	 *            输出流
	 * @param charset
	 *            输出的字符集 BT打印机，一般为GBK
	 */
	public PrinterManagerForCPCL(OutputStream outputStream, String charset, String dpi)
			throws IOException {
		this.writer = new OutputStreamWriter(outputStream, charset);
		this.outputStream = outputStream;
		this.dpi = dpi;
		this.buffer = new StringBuffer("");
	}

    //打印初始化
	public void beginInstruction(int height) throws IOException {
        this.buffer = new StringBuffer("");
        // Discards anything still buffered. With dpi "200" and height 24 the header is "! 0 200 200 24
        // 1".
        String start = "! 0 " + dpi + " " + dpi + " " + height + " 1\r\n";
        buffer.append(start);
	}

    //打印结束
	public void endInstructionFlush() throws IOException {
		// FORM is added before PRINT here, while endPrintForStr sends PRINT alone.
		this.buffer.append("FORM\r\n");
		this.buffer.append("PRINT\r\n");
		// Encoded with GBK, like endPrintForStr.
		byte[] data = buffer.toString().getBytes("GBK");
		this.outputStream.write(data);
		this.outputStream.flush();
	
	
	}
 //打印结束
	public void endPrintForStr() throws IOException {

        this.buffer.append("PRINT\r\n");
        byte[] data = buffer.toString().getBytes("GBK");
        this.outputStream.write(data);
        this.outputStream.flush();


    }

	// 普通打印
	public void printString(String text) {
		try {
			// Write failures are printed and swallowed, so callers never see them.
			writer.write(text);
			completeFlush();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// 冲洗矫正
	public void completeFlush() throws IOException {
		writer.flush();

	}

	// 普通打印
	public void printCPCLString(String text) throws IOException {

        // Every call uses the same fixed fields before the text, so nothing here moves the
        // position between lines.
        String string = "TEXT 1 0 0 0 " + text + "\r\n";
        buffer.append(string);
	}

    // 打印图片
    public void printImage(Bitmap mbitmap) {

        StringBuilder sb = new StringBuilder();
        int width = 0;
        // The row width is rounded up to a multiple of 8 so each row fills whole bytes: 50 pixels
        // gives 8 - 2 = 6 padding, so 56 bits or 7 bytes, while 48 pixels stays 48.
        if (8 - mbitmap.getWidth() % 8 == 8) {
            width = mbitmap.getWidth();
        } else {
            width = (8 - mbitmap.getWidth() % 8) + mbitmap.getWidth();
        }

        // The header carries the bytes per row and the row count, followed by two zero fields.
        sb.append("EG " + width / 8 + " " + mbitmap.getHeight() + " 0 0 ");
        for (int i = 0; i < mbitmap.getHeight(); i++) {
            int b = 0;
            int n = 8;
            for (int j = 0; j < width; j++) {
                int tp = 0;
                if (j < mbitmap.getWidth()) {
                    int pix = mbitmap.getPixel(j, i);
                    // Darkness is 255 minus the average of red, green and blue, ignoring alpha:
                    // white is 0 and black is 255, and padding columns stay 0 so they never print.
                    tp = 255 - (Color.red(pix) + Color.green(pix) + Color.blue(pix)) / 3;
                }

                // A pixel prints as a dot at darkness 128 or more. The first pixel of each group
                // of 8 sets the top bit, so dark, light, dark and then five light pixels give
                // 10100000, written A0.
                if (tp >= 128) {
                    b = b | (1 << (n - 1));
                }
                n = n - 1;
                if (n == 0) {
                    n = 8;

                    String hex = IntegerToHexString(b);

                    // Bytes are separated by spaces, and the finished command is appended to the
                    // label buffer.
                    sb.append(hex.toUpperCase() + " ");
                    b = 0;
                }
            }

        }
        sb.append("\r\n");
        buffer.append(sb.toString());

    }

    // 图片转为打印指令字符串
    public String printImageString(Bitmap mbitmap) {

        // Same encoding as printImage but with a darkness threshold of 60, so lighter grays also
        // print. It puts no spaces between bytes and returns the result instead of buffering it.
        StringBuilder sb = new StringBuilder();
        int width = 0;
        if (8 - mbitmap.getWidth() % 8 == 8) {
            width = mbitmap.getWidth();
        } else {
            width = (8 - mbitmap.getWidth() % 8) + mbitmap.getWidth();
        }

        sb.append("EG " + width / 8 + " " + mbitmap.getHeight() + " 0 0 ");
        for (int i = 0; i < mbitmap.getHeight(); i++) {

            int b = 0;
            int n = 8;
            for (int j = 0; j < width; j++) {
                int tp = 0;
                if (j < mbitmap.getWidth()) {
                    int pix = mbitmap.getPixel(j, i);
                    tp = 255 - (Color.red(pix) + Color.green(pix) + Color.blue(pix)) / 3;
                }

                if (tp >= 60) {
                    b = b | (1 << (n - 1));
                }
                n = n - 1;
                if (n == 0) {
                    n = 8;

                    String hex = IntegerToHexString(b);

                    sb.append("" + hex.toUpperCase());
                    b = 0;
                }
            }

        }
        sb.append("\r\n");

        return sb.toString();
    }

    private String IntegerToHexString(int n) {
        String tmp = Integer.toHexString(n);
        // Pads to two digits so every byte has a fixed width; for example, 5 becomes 05.
        return tmp.length() < 2 ? "0" + tmp : tmp;
    }

	/**
	 * 打印横线
	 * 
	 * @param cpl_count
	 *            一行打印的字符个数
	 */
	public void printSeparateLine(int cpl_count) {
		// The integer division truncates before Math.round, so 390 characters give 32 dashes. Only
		// the last dash is followed by a newline, and under 12 characters an empty string is
		// written.
		int lineCount = Math.round(cpl_count / 12);
		String line = "";
		for (int i = 0; i < lineCount; i++) {
			line += "-";
			if (i == lineCount - 1)
				line += "\n";
		}
		printString(line);
	}

	/**
	 * @param content
	 *            要打印的字符串
	 * @param align
	 *            对齐方式, 1-居中，其他值按原样输出
	 */
	void printStrWithAlign(String content, int align) {
		try {
			// Align 1 sends a complete 24-dot label with CENTER, discarding anything already
			// buffered; other values write the raw text and a newline through the writer.
			if (1 == align) {
                beginInstruction(24);
                this.buffer.append("CENTER\r\n");
                printCPCLString(content);
                endPrintForStr();
			} else {
				writer.write(content);
				writer.write("\n");
				completeFlush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void printBytes(byte[] b) {
		try {
			outputStream.write(b);
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 打印空白行
	 * 
	 * @param line
	 *            行数
	 */
	public void printNextLine(int line) {

		try {
			for (int i = 0; i < line; i++) {
				// Zero or negative counts write nothing but still flush.
				writer.write("\r\n");
			}
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 转Gbk字符，用于打印
	 */
	public byte[] getGbkStr(String str) {
		byte[] result = null;
		try {
			// On an unsupported encoding the error is printed and null is returned.
			result = str.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 计算字符串长度
	 * 
	 * @param value
	 *            需要计算长度的字符串
	 * @return 字符串实际占用的像素点长度
	 */
	private int getStringPixLength(String value) {
		int stringLength = 0;
		for (int i = 0; i < value.length(); i++) {
			char temp = value.charAt(i);
			// 是中文
			if (Pinyin.isChinese(temp)) {
				stringLength += 24;
				// 不是中文
			} else {
				stringLength += 12;
			}
		}
		return stringLength;
	}

	/**
	 * 压缩图片
	 */
	public static Bitmap compressPic(Bitmap bitmap, int smallTargetWidth) {
		int originalWidth = bitmap.getWidth();
		int originalHeight = bitmap.getHeight();

		// The scaling is done in int arithmetic before rounding: a 1000 by 500 source at width 384
		// gives 384 * 500 / 1000 = 192.
		int smallTargetHeight = Math.round(smallTargetWidth * originalHeight / originalWidth);

		Bitmap smallBitmap = Bitmap.createBitmap(smallTargetWidth, smallTargetHeight, Bitmap.Config.ARGB_8888);
		Canvas smallCanvas = new Canvas(smallBitmap);
		// The white fill makes transparent source areas white, which the image encoders treat as
		// blank.
		smallCanvas.drawColor(Color.WHITE);
		smallCanvas.drawBitmap(
				bitmap,
				new Rect(0, 0, originalWidth, originalHeight),
				new Rect(0, 0, smallTargetWidth, smallTargetHeight),
				null
		);
        return smallBitmap;
	}

}
