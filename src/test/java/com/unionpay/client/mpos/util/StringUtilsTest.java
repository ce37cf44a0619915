package com.unionpay.client.mpos.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The amount and card rules that screens, the SDK and the server replies rest on. */
public class StringUtilsTest {

  @Test
  public void amountsConvertBetweenYuanAndTwelveDigitFen() {
    // typed yuan (the keyboard gives no leading zero) to the request form
    assertEquals("000000001230", StringUtils.formatAmount("12.3"));
    assertEquals("000000000050", StringUtils.formatAmount("0.5"));
    assertEquals("000000010000", StringUtils.formatAmount("100"));
    assertEquals("000000001200", StringUtils.formatAmount("12."));
    // fen from the server or the reader (9F02) back to yuan, signed coupon amounts too
    assertEquals("12.34", StringUtils.formatAmount("000000001234"));
    assertEquals("-5.00", StringUtils.formatAmount("-" + "000000000500"));
    assertEquals("999.99", StringUtils.formatAmount(StringUtils.formatAmount("999.99")));
    // login's fees and limit as stored for the screens
    assertEquals("2.00元", StringUtils.parseMoney("000000000200"));
    assertEquals("5000.00", StringUtils.parseAmount("000000500000"));
    assertEquals("", StringUtils.formatAmount(""));
  }

  @Test
  public void cardNumbersAreGroupedOrMasked() {
    assertEquals("6222 0212 3456 7890 123", StringUtils.formatCardNo("6222021234567890123"));
    assertEquals("622202*********0123", StringUtils.maskCardNo("6222021234567890123"));
    assertEquals("622202******7890", StringUtils.maskCardNo("6222 0212 3456 7890"));
  }
}
