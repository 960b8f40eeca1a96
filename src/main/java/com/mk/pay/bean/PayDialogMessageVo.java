/*
 * Mutable message that describes the pay dialog. Payment.showPayDialog reads the title, product
 * texts, content, network-switch hint, confirm label and button flags. SdkPayThread and
 * Payment.countdownTask change the content, hint or label and send the same instance to the
 * handler again. Because one instance passes between threads, a change made on one thread appears
 * in the next dialog update. fee, needInput and showAd have setters only.
 */
package com.mk.pay.bean;

/**
 * 支付对话框的内容与按钮状态
 */
public class PayDialogMessageVo {
    private String title;
    private int fee;// 分
    private String productName;
    private String productDesc;
    private String productNotice;
    private String content;
    /**
     * A non-null value also makes showPayDialog send the confirm click to its given listener
     * instead of starting payment.
     */
    private String changeNetString;// 不为null时对话框提示切换网络
    /**
     * When null, showPayDialog chooses the label from changeNetString.
     */
    private String confirmButtonString;
    /**
     * Boolean fields start false, so both buttons are disabled unless these flags are set.
     */
    private boolean confirmEnabled;
    private boolean cancelEnabled;
    private boolean needInput;
    private boolean showAd;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public String getProductNotice() {
        return productNotice;
    }

    public void setProductNotice(String productNotice) {
        this.productNotice = productNotice;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getChangeNetString() {
        return changeNetString;
    }

    public void setChangeNetString(String changeNetString) {
        this.changeNetString = changeNetString;
    }

    public String getConfirmButtonString() {
        return confirmButtonString;
    }

    public void setConfirmButtonString(String confirmButtonString) {
        this.confirmButtonString = confirmButtonString;
    }

    public boolean isConfirmEnabled() {
        return confirmEnabled;
    }

    public void setConfirmEnabled(boolean confirmEnabled) {
        this.confirmEnabled = confirmEnabled;
    }

    public boolean isCancelEnabled() {
        return cancelEnabled;
    }

    public void setCancelEnabled(boolean cancelEnabled) {
        this.cancelEnabled = cancelEnabled;
    }

    public void setNeedInput(boolean needInput) {
        this.needInput = needInput;
    }

    public void setShowAd(boolean showAd) {
        this.showAd = showAd;
    }
}
