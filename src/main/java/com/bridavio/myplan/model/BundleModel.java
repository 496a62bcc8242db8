/*
 * Holds one plan row as plain text values, filled through the setters and read back through the
 * getters. Every field is null until it is set. PurchaseModel extends it with the purchase
 * details.
 */
package com.bridavio.myplan.model;

/**
 * One plan row: id, network type, amounts (voice minutes, data MB, SMS, validity days), price and
 * discount, all as text.
 */
public class BundleModel {
	/**
	 * The id is kept as text, so it is compared as a string wherever plans are matched.
	 */
	private String id;
	private String type;
	/**
	 * Voice, data and SMS amounts stay unparsed. Any arithmetic has to parse them first, so a null
	 * or non-numeric value only fails at that point.
	 */
	private String voice;
	private String data;
	private String sms;
	private String validity;
	private String price;
	private String discount;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getSms() {
		return sms;
	}

	public void setSms(String sms) {
		this.sms = sms;
	}

	public String getValidity() {
		return validity;
	}

	public void setValidity(String validity) {
		this.validity = validity;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}
}
