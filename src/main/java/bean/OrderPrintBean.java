/*
 * Holds an order read from JSON for receipt printing: Gson fills msg with shop, buyer, time and
 * total fields, and det with one entry per line item.
 */
package bean;

import java.util.List;

//apporderinfo返回的订单,只含小票打印的内容
public class OrderPrintBean {
    public MsgBean msg;

    public static class MsgBean {
        public String dno;
        public String shopname;
        public String addtime;
        public String buyername;
        public String buyeraddress;
        public String buyerphone;
        public String content;
        public String allcost;
        public List<DetBean> det;
    }

    public static class DetBean {
        public String goodsname;
        public String goodscount;
        public String goodscost;
    }
}
