/*
 * Lays out one trucknote as a single page and prints it on a JQPrinter at the given address,
 * reading header fields and an ITEMLIST array from a JSON object. printTrucknote first copies the
 * shared GlobalBean.printer into the static printer field. printTrucknote2 then opens and wakes
 * that printer, enters GPL mode, draws a page whose height depends on the item count, prints it
 * and leaves GPL mode. If any step fails, printTrucknote puts a new JLP351 JQPrinter into
 * GlobalBean.printer, so the next print starts from a fresh instance. printTrucknoteTest builds a
 * fixed note and sends it through the same path.
 */
package com.bririren.epb_handheld.trucknotesj;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class TrucknotesjPrint
{
    /**
     * Static, so it is shared by all instances. printTrucknote sets it from GlobalBean.printer at
     * the start of each call, and printTrucknote2 reads only this field, so printTrucknote2
     * depends on that assignment having happened first.
     */
    private static JQPrinter printer;

    /**
     * Builds a fixed note with header values and five identical ITEMLIST rows, then prints it
     * through printTrucknote.
     */
    public void printTrucknoteTest(Context context, String address)
    {
        try
        {
            JSONObject trucknote = new JSONObject();

            trucknote.put("TITLE", "门店装车单");
            trucknote.put("DADDR_NAME", "张山李四");
            trucknote.put("DADDRESS1", "示例街道示例路100号1F（示例大厦对面）");
            trucknote.put("DPHONE", "10000000000");
            trucknote.put("REMARK", "上一篇介绍了MD5加密算法，之前写的代码有些冗余，而且可读性很差。");
            trucknote.put("TOTAL_AMOUNT", "200.00");
            trucknote.put("DISC_AMOUNT", "50.00");
            trucknote.put("SALE_AMOUNT", "150.00");
            trucknote.put("REFUND_AMOUNT", "50.00");
            trucknote.put("DOC_ID", "2017101700001");
            trucknote.put("DOC_DATE", "2017-10-17");
            trucknote.put("POS_DOC_DATE", "2017-10-17");
            trucknote.put("POS_DOC_DATE_SHORT", "20171017");
            trucknote.put("QTY_TOTAL", "5");

            JSONArray array = new JSONArray();
            trucknote.put("ITEMLIST", array);

            for(int i=0; i<5; i++)
            {
                JSONObject item = new JSONObject();
                item.put("STK_ID", "7896");
                item.put("NAME", "旺旺雪饼");
                item.put("NET_PRICE", "10.90");
                item.put("STK_QTY", "10");
                item.put("UOM_ID", "包");
                item.put("LINE_TOTAL", "109.00");

                array.put(item);
            }

            printTrucknote(context, address, trucknote);
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Returns true only when every draw succeeded and exitGPL reported success. On a false result
     * or any exception, GlobalBean.printer is replaced with a new JLP351 JQPrinter before
     * returning or rethrowing. The static printer field keeps the old instance until the next call
     * copies the new one in.
     */
    public boolean printTrucknote(Context context, String printerAddress, JSONObject trucknote) throws Exception
    {
        try
        {
            // Has to happen before printTrucknote2, which never reads GlobalBean.printer itself.
            TrucknotesjPrint.printer = GlobalBean.printer;

            if(!printTrucknote2(context, printerAddress, trucknote))
            {
                GlobalBean.printer = new JQPrinter(Printer_define.PRINTER_MODEL.JLP351);
                return false;
            }

            return true;
        }
        catch(Exception ex)
        {
            GlobalBean.printer = new JQPrinter(Printer_define.PRINTER_MODEL.JLP351);
            throw ex;
        }
    }

    /**
     * Shows a short toast and returns false if the connection or wake-up fails. Any draw that
     * fails also returns false at once, and then page.print and exitGPL are not reached.
     */
    private boolean printTrucknote2(Context context, String printerAddress, JSONObject trucknote) throws Exception
    {
        try
        {
            if(!TrucknotesjPrint.printer.open(printerAddress))
            {
                Toast.makeText(context, "连接打印机失败", Toast.LENGTH_SHORT).show();
                return false;
            }

            if(!TrucknotesjPrint.printer.wakeUp())
            {
                Toast.makeText(context, "唤醒打印机失败", Toast.LENGTH_SHORT).show();
                return false;
            }

            //打印时间
            String printTime = trucknote.optString("PRINT_TIME", "");
            //大件单号
            String docId = trucknote.optString("DOC_ID", "");
            //大件单日期
            String docDate = trucknote.optString("DOC_DATE", "");
            //装车时间
            String loadingTime = trucknote.optString("LOADING_TIME", "");
            //车牌号
            String truckId = trucknote.optString("TRUCK_ID", "");
            //驾驶员
            String driverName = trucknote.optString("DRIVER_NAME", "");
            //原大件单
            String origDocId = trucknote.optString("REF1", "");

            // getJSONArray throws if ITEMLIST is missing, and the exception reaches
            // printTrucknote. The header strings above fall back to empty text instead.
            JSONArray jsonItems = trucknote.getJSONArray("ITEMLIST");
            int countItems = jsonItems.length();

            // Page height grows by 30 per item, matching the 30 step between item rows below. With
            // 5 items the height is 750 + 150 = 900, and the last footer line lands at y = 565 +
            // 30 × 5 = 715.
            int height = 750 + (30 * countItems);

            // GPL mode is entered before the page starts; exitGPL at the end leaves it.
            TrucknotesjPrint.printer.jpl.intoGPL(1100);

            JPL jpl = TrucknotesjPrint.printer.jpl;

            // The page is 576 wide; every x position and the barcode span below fit inside that
            // width.
            TrucknotesjPrint.printer.jpl.page.start(0, 0, 576, height, Page.PAGE_ROTATE.x0);

            if(!jpl.text.drawOut(190, 50, "门店装车单", 35, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0))
            {

                return false;
            }

            // Header labels sit at x = 5 in size 20, and their values start at x = 130 in size 22
            // so they line up in one column.
            if(!jpl.text.drawOut(5, 100, "大件单号：", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0))
            {
                return false;
            }

            if(!jpl.text.drawOut(130, 100, docId, 22, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0))
            {
                return false;
            }

            // Code128 barcode of docId, centred across the full 0 to 576 width, placed between the
            // document id row at y 100 and the loading-time row at y 205.
            TrucknotesjPrint.printer.jpl.barcode.code128(Printer_define.ALIGN.CENTER, 0, 576, 130, 70, Barcode.BAR_UNIT.x3, Barcode.BAR_ROTATE.ANGLE_0, docId);

            if(!jpl.text.drawOut(5, 205, "装车时间：", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0))
            {
                return false;
            }

            if(!jpl.text.drawOut(130, 205, loadingTime, 22, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0))
            {
                return false;
            }

            if(!jpl.text.drawOut(5, 235, "车   牌：", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0))
            {
                return false;
            }

            if(!jpl.text.drawOut(130, 235, truckId, 22, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0))
            {
                return false;
            }

            if(!jpl.text.drawOut(300, 235, "驾驶员：", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0))
            {
                return false;
            }

            if(!jpl.text.drawOut(400, 235, driverName, 22, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0))
            {
                return false;
            }

            if(!jpl.text.drawOut(5, 265, "原配送大件单：", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0))
            {
                return false;
            }

            // The original-document value starts at x = 170 because its label is longer than the
            // others.
            if(!jpl.text.drawOut(170, 265, origDocId, 24, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0))
            {
                return false;
            }

            // The spacing in this header string is set by hand to sit over the item columns built
            // in the loop.
            String itemTitle = "序号  箱号                     部门        数量";
            if(!jpl.text.drawOut(5, 295, itemTitle, 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0))
            {
                return false;
            }

            // y tracks the current row. Each item adds 30 before it is drawn, so item 1 sits at
            // 355 and item n at 325 + 30n.
            int y = 325;

            if(!jpl.text.drawOut(5, y, "--------------------------------------------------------------------------------", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0))
            {
                return false;
            }

            for(int i = 0; i < countItems; i++)
            {
                JSONObject itemJsonObject = jsonItems.getJSONObject(i);

                String ref3 = itemJsonObject.optString("REF3", "");
                String vTo = itemJsonObject.optString("V_TO", "");
                String volumn = itemJsonObject.optString("VOLUMN", "");

                String printLine = "";

                y += 30;

                // A row is the sequence number (width 3, flag R) plus two spaces, then REF3 (26,
                // L), V_TO (8, L) and VOLUMN (8, R). Each column goes through
                // StringUtil.getFormatString with its flag and width so it falls under the header;
                // for 5 items the numbers run 1 to 5.
                printLine = StringUtil.getFormatString("" + (i + 1), "R", 3) + "  ";
                printLine += StringUtil.getFormatString(ref3, "L", 26);
                printLine += StringUtil.getFormatString(vTo, "L", 8);
                printLine += StringUtil.getFormatString(volumn, "R", 8);

                if(!jpl.text.drawOut(5, y, printLine, 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0))
                {
                    return false;
                }
            }

            // The footer follows the last item: first the closing separator, then the print time
            // 30 lower, then three confirmation labels spaced 60 apart.
            y += 30;

            if(!jpl.text.drawOut(5, y, "--------------------------------------------------------------------------------", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0))
            {
                return false;
            }

            y += 30;

            if(!jpl.text.drawOut(5, y, "打印时间: ", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0))
            {
                return false;
            }

            if(!jpl.text.drawOut(130, y, StringUtil.getFormatString(printTime, "R", 18), 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0))
            {
                return false;
            }

            y += 60;

            if(!jpl.text.drawOut(5, y, "门店确认: ", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0))
            {
                return false;
            }

            y += 60;

            if(!jpl.text.drawOut(5, y, "驾驶员: ", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0))
            {
                return false;
            }

            if(!jpl.text.drawOut(5, y + 60, "配送确认: ", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0))
            {
                return false;
            }


            // Sends the composed page. exitGPL's result becomes the method's result, so a page
            // that printed but did not leave GPL mode still reports false.
            TrucknotesjPrint.printer.jpl.page.print();

            boolean isPageEnd = TrucknotesjPrint.printer.jpl.exitGPL(1000);

            return isPageEnd;

        }
        catch(Exception ex)
        {
            throw ex;
        }
    }
}
