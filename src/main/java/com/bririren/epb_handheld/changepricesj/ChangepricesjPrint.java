/*
 * Prints price-change labels on a Bluetooth JQ printer. print copies the shared printer from
 * GlobalBean into the static field. print2 then opens that printer with printerInfo, wakes it,
 * enters GPL mode, draws one label per copy from the DISCOUNT, AMT and BARCODE values of the JSON
 * object, and exits GPL mode. Whenever printing fails or throws, print replaces GlobalBean.printer
 * with a new JLP351 JQPrinter, so the next call starts from a fresh instance. printTest drives the
 * same path with fixed sample values.
 */
package com.bririren.epb_handheld.changepricesj;

import android.content.Context;
import android.widget.Toast;

import com.bririren.epb_handheld.bluetoothprinter.jq.printer.JQPrinter;
import com.bririren.epb_handheld.bluetoothprinter.jq.printer.Printer_define;
import com.bririren.epb_handheld.bluetoothprinter.jq.printer.jpl.Barcode;
import com.bririren.epb_handheld.bluetoothprinter.jq.printer.jpl.JPL;
import com.bririren.epb_handheld.bluetoothprinter.jq.printer.jpl.Page;
import com.bririren.epb_handheld.bluetoothprinter.jq.printer.jpl.Text;
import com.bririren.epb_handheld.common.StringUtil;
import com.bririren.epb_handheld.entity.GlobalBean;

import org.json.JSONObject;

public class ChangepricesjPrint {
    /**
     * This field is static, so every instance shares the printer last taken from GlobalBean;
     * print2 relies on print having set it first.
     */
    private static JQPrinter printer;

    public void printTest(Context context, String printerInfo) {
        try {
            //打印
            JSONObject jsonObject = new JSONObject();
            // Sample label: discount 5, amount 5.00, barcode digits, printed as one copy.
            jsonObject.put("DISCOUNT", "5");//折扣（5就是五折）
            jsonObject.put("AMT", "5.00");//总共花多少钱
            jsonObject.put("BARCODE", "123456712345123451");//条码
            print(context, printerInfo, jsonObject, 1);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when print2 succeeds. On a false result or an exception,
     * GlobalBean.printer is swapped for a new instance, and the exception is rethrown to the
     * caller.
     */
    public boolean print(Context context, String printerInfo, JSONObject jsonObject, int iPrint_Count) throws Exception {
        boolean re = false;
        try {
            printer = GlobalBean.printer;
            if (!print2(context, printerInfo, jsonObject, iPrint_Count)) {
                GlobalBean.printer = new JQPrinter(Printer_define.PRINTER_MODEL.JLP351);
            } else {
                re = true;
            }
        } catch (Exception ex) {
            GlobalBean.printer = new JQPrinter(Printer_define.PRINTER_MODEL.JLP351);
            throw ex;
        }
        return re;
    }

    private boolean print2(Context context, String printerInfo, JSONObject jsonObject, int iPrint_Count) throws Exception {
        try {
            // A failed connection or wake-up shows a short toast and returns false, which makes
            // print reset the shared printer.
            if (!printer.open(printerInfo)) {
                Toast.makeText(context, "连接打印机失败", Toast.LENGTH_SHORT).show();
                return false;
            }
            if (!printer.wakeUp()) {
                Toast.makeText(context, "唤醒打印机失败", Toast.LENGTH_SHORT).show();
                return false;
            }
            // Missing keys become empty strings, so the label still prints with those fields
            // blank.
            String sAMT = jsonObject.optString("AMT", ""); //总共花多少钱
            String sDISCOUNT = jsonObject.optString("DISCOUNT", ""); //折扣
            String sBARCODE = jsonObject.optString("BARCODE", "");//条码
            // Everything from here to exitGPL runs in GPL mode. A drawOut failure returns false
            // from inside the loop and never reaches exitGPL.
            printer.jpl.intoGPL(1100);
            JPL jpl = printer.jpl;
            // Prints one page per copy. With iPrint_Count 0 or less the loop is skipped, and GPL
            // mode is only entered and exited.
            for (int i = 0; i < iPrint_Count; i++) {
                printer.jpl.page.start(0, 0, 576, 250, Page.PAGE_ROTATE.x0);  //打印区域
                // j is a vertical offset: it is 0 for the top rows, then raised by 190 so the
                // barcode caption is drawn at 190.
                int j = 0;
                if (!jpl.text.drawOut(80, j + 0, sDISCOUNT, 50, false, false, false, false, Text.TEXT_ENLARGE.x2, Text.TEXT_ENLARGE.x2,JPL.ROTATE.x0)) {//折扣
                    return false;
                }
                if (!jpl.text.drawOut(140, j + 20, "折", 30, false, false, false, false, Text.TEXT_ENLARGE.x2, Text.TEXT_ENLARGE.x2,JPL.ROTATE.x0)) {
                    return false;
                }
                if (!jpl.text.drawOut(230, j + 50, "折后金额", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0)) {
                    return false;
                }
                if (!jpl.text.drawOut(350, j + 40, sAMT, 40, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0)) {
                    return false;
                }
                printer.jpl.barcode.code128(Printer_define.ALIGN.CENTER, 0, 576, 110, 70, Barcode.BAR_UNIT.x3, Barcode.BAR_ROTATE.ANGLE_0, sBARCODE);//条形码
                j = j + 190;
                String sBARCODEFormat = StringUtil.getFormatString(sBARCODE, "C", 48);
                if (!jpl.text.drawOut(0, j, sBARCODEFormat, 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1,JPL.ROTATE.x0)) {//条码
                    return false;
                }
                // Each copy is printed and then moved past before the next page starts.
                jpl.page.print();
                jpl.page.move();
            }
            // Once all copies are drawn, the method returns the result of exitGPL.
            return printer.jpl.exitGPL(1000);
        } catch (Exception ex) {
            throw ex;
        }
    }
}
