package com.bridavio.myplan.model;

/**
 * One purchase history row: the plan plus the buyer's number, the purchase time and the number
 * the plan was bought for.
 */
public class PurchaseModel extends BundleModel {
	private String number;
	private String date;
	private String purchaseNumber;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getPurchaseNumber() {
		return purchaseNumber;
	}

	public void setPurchaseNumber(String purchaseNumber) {
		this.purchaseNumber = purchaseNumber;
	}
}
