/*
 * Converts amounts held as integer strings in hundredths into display strings, and builds a
 * SpannableString that drops a ".00" tail or shrinks the two fraction digits to half size. Parse
 * failures are printed and become an empty string rather than being thrown.
 */
package com.ld.sdk.common.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

import java.util.Locale;

public class MoneyConvert {

    /**
     * "1250" becomes "12.50" with "50" drawn at half size, "1200" becomes "12.00" and then "12",
     * and unparsable input becomes "" and an empty span; the "00" check looks only at the last two
     * characters.
     */
    static public SpannableString textZoom(String money){
        money=ldRMBToRMB(money);
        try{
            if(!money.equals("")&&money.contains(".")){
                if(money.length()>3&&money.substring(money.length()-2,money.length()).contains("00")){
                    return new SpannableString(""+Integer.parseInt(money.substring(0,money.length()-3)));
                }else {
                    SpannableString spanStr=new SpannableString(money);
                    spanStr.setSpan(new RelativeSizeSpan(0.5f),money.length()-2,money.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return spanStr;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return new SpannableString(money);
    }




    static public String ldRMBToRMB(String rmb){
        try {
            // Divides as float and formats with Locale.US so the separator is always '.', which
            // textZoom's "." test depends on.
            return String.format(Locale.US,"%.2f",((float)Integer.valueOf(rmb)/100));
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }
    static public String ldRMBToRMBNoFormat(String rmb){
        try {
            // Integer division truncates, so "1299" gives "12".
            return ""+(Integer.valueOf(rmb)/100);
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }
    static public String ldRMBToRMB(int rmb){
        try {
            // rmb/100 truncates toward zero, e.g. 1299 gives "12" and -150 gives "-1".
            return ""+(rmb/100);
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }
    static public String RMBToldRMB(String rmb){
        try {
            // Multiplies by 100 and keeps two decimals in the device default locale, so "12" gives
            // "1200.00" with that locale's decimal separator.
            return String.format("%.2f",((float) Integer.valueOf(rmb)*100));
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }
    static public String ldCoinToRMB(String coin){
        try {
            // Truncating division by 100: "250" gives "2".
            return String.valueOf(Integer.valueOf(coin)/100);
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }
    static public String RMBToldCoin(String rmb){
        try {
            // Multiplies by 100 as int: "3" gives "300".
            return String.valueOf(Integer.valueOf(rmb)*100);
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }
    /**
     * 金额转第三方币金额，原样返回
     * @param ldRMB 金额
     * @return 传入的金额
     */
    static public String ldRMBToldCoin(String ldRMB){
        return ldRMB;
    }
}
