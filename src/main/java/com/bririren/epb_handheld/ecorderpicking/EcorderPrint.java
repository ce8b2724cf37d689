/*
 * Prints an order picking slip on a Bluetooth label printer reached by MAC address. printPicking
 * copies the shared printer from GlobalBean into the static field, then printPicking2 opens and
 * wakes it, reads header fields and the ITEMLIST array from a JSONObject, and sizes one page from
 * the item and text-line counts. It then draws logo, barcode, customer block, item rows, totals
 * and an electronic-invoice QR code from top to bottom, and prints. On a false result or an
 * exception, printPicking replaces GlobalBean.printer with a new printer object so the next call
 * starts from a fresh one. printPickingTest drives the same path with fixed sample data.
 */
package com.bririren.epb_handheld.ecorderpicking;

import android.content.Context;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.bluetoothprinter.jq.printer.JQPrinter;
import com.bririren.epb_handheld.bluetoothprinter.jq.printer.Printer_define;
import com.bririren.epb_handheld.bluetoothprinter.jq.printer.jpl.Barcode;
import com.bririren.epb_handheld.bluetoothprinter.jq.printer.jpl.Image;
import com.bririren.epb_handheld.bluetoothprinter.jq.printer.jpl.JPL;
import com.bririren.epb_handheld.bluetoothprinter.jq.printer.jpl.Page;
import com.bririren.epb_handheld.bluetoothprinter.jq.printer.jpl.Text;
import com.bririren.epb_handheld.common.StringUtil;
import com.bririren.epb_handheld.entity.GlobalBean;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state apart from the static printer field, and the constructor does nothing.
 */
public class EcorderPrint {
	/**
	 * Static, so every EcorderPrint instance shares it; printPicking sets it from
	 * GlobalBean.printer right before printPicking2 uses it, and it keeps pointing at that object
	 * after GlobalBean.printer is replaced.
	 */
	private static JQPrinter printer;
	public EcorderPrint() {

	}

	/**
	 * Builds the QR payload by joining a fixed prefix, postDocDate, docId, and the first two
	 * characters of StringUtil.md5Java over a fixed string plus the last six characters of docId.
	 * For docId "2017101700001" that tail is "700001". A docId shorter than six characters,
	 * including the "" default, makes substring throw, which printPicking2 turns into a toast and
	 * a false result.
	 */
	private String getSjEInvoiceNo(String docId, String postDocDate) {
		String retVal="";
		retVal = "http://dzfp.shop.example:8116/2"+postDocDate+docId+StringUtil.md5Java("SALT_PLACEHOLDER"+docId.substring(docId.length()-6, docId.length())).substring(0, 2);
		return retVal;
	}
	
	
	/**
	 * Prints a sample slip with five identical items, and any exception is swallowed. The sample
	 * sets no STOCKOUT_QTY, DLY_TIME, DELIVERY_TYPE or QTY_TOTAL_PICK, so it prints no shortage
	 * rows, just " - " as the delivery time, the pending delivery label and an empty piece count.
	 */
	public void printPickingTest(Context context, String mac_address) {
		try {
			JSONObject param = new JSONObject();
			param.put("SHOP_NAME","店铺名称");
			param.put("DADDR_NAME","测试客户");
			param.put("DADDRESS1","示例街道测试路1号1F（示例大厦对面）");
			param.put("DPHONE","13800000000");
			param.put("REMARK","上一篇介绍了MD5加密算法，之前写的代码有些冗余，而且可读性很差。");
			
			param.put("TOTAL_AMOUNT","200.00");
			param.put("DISC_AMOUNT","50.00");
			param.put("SALE_AMOUNT","150.00");
			param.put("REFUND_AMOUNT","50.00");
			param.put("DOC_ID","2017101700001");
			param.put("DOC_DATE","2017-10-17");
			param.put("POS_DOC_DATE","2017-10-17");
			param.put("POS_DOC_DATE_SHORT","20171017");
			param.put("QTY_TOTAL","5");

			JSONArray items = new JSONArray();
			param.put("ITEMLIST",items);
			for (int i = 0; i < 5; ++i) {
				JSONObject data = new JSONObject();
				data.put("STK_ID", "7896" );
				data.put("NAME", "旺旺雪饼" );
				data.put("NET_PRICE", "10.90" );
				data.put("STK_QTY", "10" );
				data.put("UOM_ID", "包" );
				data.put("LINE_TOTAL", "109.00" );
				items.put(data);
			}

			printPicking(context,mac_address,param);
		} catch (Exception ex) {

		}
	}
	
	/**
	 * Returns printPicking2's result. On false, or on any exception, it swaps GlobalBean.printer
	 * for a new printer object of the same model before returning or rethrowing, so a failed
	 * connection is not reused by the next print; the caller still receives the exception.
	 */
	public boolean printPicking(Context context, String mac_address,JSONObject param) throws Exception {
		try {
			printer = GlobalBean.printer;
			boolean isSucc = printPicking2(context,mac_address,param);
			if (isSucc==false){
				GlobalBean.printer = new JQPrinter(Printer_define.PRINTER_MODEL.JLP351);
				return false;
			} else {
				return true;
			}
		}catch (Exception ex) {
			GlobalBean.printer = new JQPrinter(Printer_define.PRINTER_MODEL.JLP351);
			throw ex;
		}		
	}

	/**
	 * Draws the whole slip on one page and returns false as soon as opening, waking, building the
	 * QR payload or any text draw fails, leaving the page unprinted. Relies on printPicking having
	 * set the static printer field first.
	 */
	private boolean printPicking2(Context context,String mac_address,JSONObject param) throws Exception {
		try {
			boolean result = false;
			// Connecting and waking happen before any layout work; each failure shows a short
			// toast and ends with false.
			if (printer.open(mac_address) == false) {
				Toast.makeText(context, "连接打印机失败", Toast.LENGTH_SHORT).show();;
				return false;
			}
			result = printer.wakeUp();
			if (result == false) {
				Toast.makeText(context, "唤醒打印机失败", Toast.LENGTH_SHORT).show();;
				return false;
			}

			int welcome_vertical = 0;
			// Logo is drawn at x=170, y=0, above the shop name at y=70.
			int welcome_horizontal = 170;

			String orderseq_title = "订 单 号：";
			// Code128 barcode of doc_id, centred across the 576-dot width, from y=140 with height
			// 70; the customer block starts below it at 140+70+5=215.
			int orderseq_barcode = 140;
			int orderseq_barcode_size = 70;

			String customer_title = "客    户：";
			String payment_title = "配送方式：";
			String phone_title = "电    话：";
			String address_title = "地    址：";
			String delivery_time_title = "配送时间：";
			String remark_title = "备    注：";

			String doc_id = param.optString("DOC_ID","");
			String shopname = param.optString("SHOP_NAME","");;
			String doc_date = param.optString("DOC_DATE","");
			String pos_doc_date = param.optString("POS_DOC_DATE","");
			String pos_doc_date_short = param.optString("POS_DOC_DATE_SHORT","");

			String daddr_name = param.optString("DADDR_NAME","");
			String daddress1 = param.optString("DADDRESS1","");
			String dphone = param.optString("DPHONE","");
			String remark = param.optString("REMARK","");
			String dly_time = param.optString("DLY_TIME","");
			String end_dly_time = param.optString("END_DLY_TIME","");
			String delivery_type = param.optString("DELIVERY_TYPE","");
			String delivery_type_name="";
			// Maps the one-letter DELIVERY_TYPE to its printed label: A store's own delivery, B
			// third-party delivery, C customer pickup; anything else, including a missing key,
			// prints as pending.
			if ("A".equals(delivery_type)){
				delivery_type_name= "门店自送";
			} else if ("B".equals(delivery_type)){
				delivery_type_name= "第三方配送";
			} else if ("C".equals(delivery_type)){
				delivery_type_name= "自提";
			}  else {
				delivery_type_name= "待定";
			}
			String total_amount = param.optString("TOTAL_AMOUNT","");
			String disc_amount = param.optString("DISC_AMOUNT","");
			String sale_amount = param.optString("SALE_AMOUNT","");
			String refund_amount = param.optString("REFUND_AMOUNT","");
			String qty_total = param.optString("QTY_TOTAL","");
			String qty_total_pick = param.optString("QTY_TOTAL_PICK","");

			// Unlike the optString reads above, getJSONArray throws if ITEMLIST is missing or is
			// not an array, and the exception reaches printPicking.
			JSONArray items  = param.getJSONArray("ITEMLIST");

			String s_qr_ei="";
			try{
				//电子发票二维码内容
				s_qr_ei = getSjEInvoiceNo(doc_id,pos_doc_date_short);
			}catch (Exception ex) {
				Toast.makeText(context, "生成QRCODE失败", Toast.LENGTH_SHORT).show();
				return false;
			}

			//页面大小
			int html_page_size = 0;
			// Page height in dots: 1230 for the fixed header and footer rows, plus 60 per item for
			// its name row and its quantity/price row. Five items with no shortages give 1230 +
			// 5*2*30 = 1530.
			int page_title_size = 1230;
			int page_row_size = items.length()*2*30;
			html_page_size=page_title_size + page_row_size;
			for (int i=0 ;i < items.length();i++){
				JSONObject item = items.getJSONObject(i);
				// Each item whose STOCKOUT_QTY is above zero adds one 30-dot shortage row, the
				// same test the drawing loop uses. A missing value defaults to "0"; a non-numeric
				// one makes BigDecimal throw before anything is drawn.
				String stockout_qty = item.optString("STOCKOUT_QTY","0");
				BigDecimal bd_stockout_qty = new BigDecimal(stockout_qty);
				if (bd_stockout_qty.compareTo(BigDecimal.ZERO)>0){
					html_page_size=html_page_size+30;
				}
			}
			//*******地址处理*********
			String daddress11 = StringUtil.subString(daddress1,0,34);

			// The address is cut into slices starting at offsets 0, 34 and 80; the first always
			// goes on the label row. Each non-empty later slice adds 30 dots here and gets its own
			// row below, so these checks and the drawing checks must stay in step.
			String daddress12 = StringUtil.subString(daddress1,34,46);
			if (daddress12.length()>0){
				html_page_size=html_page_size+30;
			}
			String daddress13 = StringUtil.subString(daddress1,80,46);
			if (daddress13.length()>0){
				html_page_size=html_page_size+30;
			}

			//*******备注处理*********
			String remark11 = StringUtil.subString(remark,0,34);
			// Same three-slice split and height rule as the address.
			String remark12 = StringUtil.subString(remark,34,46);
			if (remark12.length()>0){
				html_page_size=html_page_size+30;
			}
			String remark13 = StringUtil.subString(remark,80,46);
			if (remark13.length()>0){
				html_page_size=html_page_size+30;
			}

			// The layout is issued between intoGPL and exitGPL, with page.start first and
			// page.print last.
			printer.jpl.intoGPL(1100);

			// Running y coordinate for rows below the barcode. Most rows advance it by 30 dots,
			// and the total must stay within html_page_size.
			int vertical = 0;
			//参数为纸张左上x坐标, 纸张左上y坐标, 纸张宽度, 纸张高度
			printer.jpl.page.start(0, 0, 576, html_page_size, Page.PAGE_ROTATE.x0);
			//图片，Param =左上起点 x坐标, 左上起点 y坐标, 位图资源, 图片旋转角度
			printer.jpl.image.drawOut(welcome_horizontal, welcome_vertical, context.getResources(), R.drawable.sj_logo, Image.IMAGE_ROTATE.x0);
			//店铺名称
			String header_shopname = StringUtil.getFormatString(shopname,"C",48);
			// Shop name formatted as centred text of width 48 by getFormatString and drawn from
			// x=0, so it centres across the slip.
			if (printer.jpl.text.drawOut(0,70, header_shopname, 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			//****************订单号****************
			if (printer.jpl.text.drawOut(0, 110, orderseq_title, 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			// Order number in bold size 22 beside its label on the same y=110 row.
			if (printer.jpl.text.drawOut(130, 110, doc_id, 22, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			//条形码打印
			printer.jpl.barcode.code128(Printer_define.ALIGN.CENTER, 0, 576, orderseq_barcode, orderseq_barcode_size, Barcode.BAR_UNIT.x3, Barcode.BAR_ROTATE.ANGLE_0, doc_id);

			//****************顾客信息****************
			vertical = orderseq_barcode + orderseq_barcode_size + 5;

			//客户姓名

			if (printer.jpl.text.drawOut(0, vertical, customer_title, 20, false, false,  false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			// Values start at x=118+12=130, the column shared by every label/value row.
			if (printer.jpl.text.drawOut(118+12, vertical, daddr_name, 22, true, false,  false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			// Delivery method label and value sit in the right half, at x=300 and x=418, on the
			// customer-name row.
			if (printer.jpl.text.drawOut(300, vertical, payment_title, 20, false, false,  false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			if (printer.jpl.text.drawOut(418, vertical, delivery_type_name, 22, true, false,  false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			vertical=vertical+30;
			//电话
			if (printer.jpl.text.drawOut(0, vertical, phone_title, 20, false, false,  false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			if (printer.jpl.text.drawOut(118+12, vertical, dphone, 22, true, false,  false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			vertical=vertical+30;
			//配送地址
			if (printer.jpl.text.drawOut(0, vertical, address_title, 20, false, false,  false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			if (printer.jpl.text.drawOut(118+12, vertical, daddress11, 24, true, false,  false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			// Extra address slices start at x=0, so they use the full width rather than the value
			// column.
			if (daddress12.length()>0){
				vertical=vertical+30;
				if (printer.jpl.text.drawOut(0, vertical, daddress12, 22, true, false,  false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
					return false;
			}
			if (daddress13.length()>0){
				vertical=vertical+30;
				if (printer.jpl.text.drawOut(0, vertical, daddress13, 22, true, false,  false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
					return false;
			}
			vertical=vertical+30;
			//配送时间
			if (printer.jpl.text.drawOut(0, vertical, delivery_time_title, 20, false, false,  false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			// Joined with " - " even when either time is missing, so empty inputs print only the
			// dash.
			String delivery_time = dly_time+" - "+end_dly_time;
			if (printer.jpl.text.drawOut(118+12, vertical, delivery_time, 19, false, false,  false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			vertical=vertical+30;
			//备注
			if (printer.jpl.text.drawOut(0, vertical, remark_title, 20, false, false,  false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			if (printer.jpl.text.drawOut(118+12, vertical, remark11, 22, true, false,  false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			if (remark12.length()>0){
				vertical=vertical+30;
				if (printer.jpl.text.drawOut(0, vertical, remark12, 22, true, false,  false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
					return false;
			}
			if (remark13.length()>0){
				vertical=vertical+30;
				if (printer.jpl.text.drawOut(0, vertical, remark13, 22, true, false,  false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
					return false;
			}
			vertical=vertical+30;
			if (printer.jpl.text.drawOut(0,vertical,"--------------------------------------------------------------------------------", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			vertical=vertical+30;
			// Column header; the spacing roughly matches the widths used for each item's quantity
			// row.
			if (printer.jpl.text.drawOut(0,vertical,"品名       数量          单价            合计", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			vertical=vertical+30;
			if (printer.jpl.text.drawOut(0,vertical,"--------------------------------------------------------------------------------", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			//****************订单内容****************
			for (int i=0 ;i < items.length();i++){
				JSONObject item = items.getJSONObject(i);
				String stk_id = item.optString("STK_ID","");
				String name = item.optString("NAME","");
				String net_price = item.optString("NET_PRICE","");
				String stk_qty = item.optString("STK_QTY","");
				String stockout_qty = item.optString("STOCKOUT_QTY","0");
				BigDecimal bd_stockout_qty = new BigDecimal(stockout_qty);
				String uom_id = item.optString("UOM_ID","");
				String line_total = item.optString("LINE_TOTAL","");
				vertical=vertical+30;
				// Name row such as "[7896]旺旺雪饼" for the sample item.
				String stk_name = "["+stk_id+"]"+name;
				if (printer.jpl.text.drawOut(0,vertical, stk_name, 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
					return false;
				vertical=vertical+30;

				// Quantity with unit, price per unit and line total are right-formatted to widths
				// 15, 15 and 18 and concatenated into one line drawn from x=0; for the sample
				// these are "10包", "10.90/包" and "109.00".
				String stk_qty_s = StringUtil.getFormatString(stk_qty+uom_id,"R",15);
				String net_price_s = StringUtil.getFormatString(net_price+"/"+uom_id,"R",15);
				String line_total_s =StringUtil.getFormatString(line_total,"R",18);
				String qtyline = stk_qty_s+net_price_s+line_total_s;
				if (printer.jpl.text.drawOut(0,vertical, qtyline, 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
					return false;

				// Shortage row, e.g. "[缺 2 包]", is drawn only when the same above-zero test that
				// added 30 dots during sizing passes.
				if (bd_stockout_qty.compareTo(BigDecimal.ZERO)>0) {
					vertical=vertical+30;
					String stockout_line = "["+"缺 " + stockout_qty +" " +uom_id+"]";
					if (printer.jpl.text.drawOut(0,vertical, stockout_line, 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
						return false;
				}

			}
			vertical=vertical+30;
			if (printer.jpl.text.drawOut(0,vertical,"--------------------------------------------------------------------------------", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			vertical=vertical+30;
			// Piece count comes from QTY_TOTAL_PICK, right-formatted to width 20 and drawn from
			// x=300.
			String qty_total_r = "商品件数:  "+qty_total_pick+"件";
			qty_total_r = StringUtil.getFormatString(qty_total_r,"R",20);
			if (printer.jpl.text.drawOut(300,vertical,qty_total_r, 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			vertical=vertical+30;
			if (printer.jpl.text.drawOut(0,vertical,"--------------------------------------------------------------------------------", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			vertical=vertical+30;
			if (printer.jpl.text.drawOut(0,vertical,"订单应付金额: ", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			// Each amount is right-formatted to width 18 and drawn at x=350 on the same row as its
			// label at x=0.
			total_amount =StringUtil.getFormatString(total_amount,"R",18);
			if (printer.jpl.text.drawOut(0+350,vertical,total_amount, 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;

			vertical=vertical+30;
			if (printer.jpl.text.drawOut(0,vertical,"    优惠金额: ", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			disc_amount =StringUtil.getFormatString(disc_amount,"R",18);
			if (printer.jpl.text.drawOut(0+350,vertical,disc_amount, 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;

			vertical=vertical+30;
			if (printer.jpl.text.drawOut(0,vertical,"订单实付金额: ", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			sale_amount =StringUtil.getFormatString(sale_amount,"R",18);
			if (printer.jpl.text.drawOut(0+350,vertical,sale_amount, 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;

			vertical=vertical+30;
			if (printer.jpl.text.drawOut(0,vertical,"差额退款金额: ", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			refund_amount =StringUtil.getFormatString(refund_amount,"R",18);
			if (printer.jpl.text.drawOut(0+350,vertical,refund_amount, 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;

			// A 50-dot gap instead of 30 separates the reminder text from the amounts.
			vertical=vertical+50;
			if (printer.jpl.text.drawOut(0,vertical,"提醒，如有差额退款，将会在签收后原路返回支付账户", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			vertical=vertical+30;
			if (printer.jpl.text.drawOut(200,vertical,"请注意查收", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;

			vertical=vertical+30;
			if (printer.jpl.text.drawOut(0,vertical,"--------------------------------------------------------------------------------", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;

			//====================EINVOICE NO 二维码 =======================
			vertical=vertical+30;
			// QR code of the invoice payload starts at x=300. The two caption lines that follow at
			// x=100 sit to its left, and the 80-dot step after them leaves extra space before the
			// divider.
			printer.jpl.barcode.QRCode(300, vertical, 0, Barcode.QRCODE_ECC.LEVEL_M, Barcode.BAR_UNIT.x4, JPL.ROTATE.x0, s_qr_ei);
			vertical=vertical+30;
			if (printer.jpl.text.drawOut(100,vertical,"开具电子发票", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			vertical=vertical+30;
			if (printer.jpl.text.drawOut(100,vertical,"请扫描二维码", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			vertical=vertical+80;

			//****************订单编码****************
			if (printer.jpl.text.drawOut(0,vertical,"--------------------------------------------------------------------------------", 20, false, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;

			// Footer repeats the order number in the value column, then adds a customer signature
			// label.
			vertical=vertical+60;
			//订单编号
			if (printer.jpl.text.drawOut(0, vertical, orderseq_title, 20, false, false,  false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			if (printer.jpl.text.drawOut(118+12, vertical, doc_id, 22, true, false,  false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;
			vertical=vertical+30;
			//客户签字:
			if (printer.jpl.text.drawOut(0, vertical, "客户签字：", 20, false, false,  false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0) == false)
				return false;


			//****************完成****************
			printer.jpl.page.print();
			// The exitGPL result becomes the method result, so a failure when leaving the mode
			// reports false even after page.print was called.
			return printer.jpl.exitGPL(1000);
		}catch (Exception ex) {
			// Rethrown unchanged so printPicking can reset the shared printer before the caller
			// sees it.
			throw ex;
		}
	}
}
