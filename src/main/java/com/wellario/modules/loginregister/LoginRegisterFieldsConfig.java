/*
 * Holds the status of each sign-up field (first name, last name, date of birth, phone number,
 * loyalty id) as one of three status strings, with plain getters and setters.
 */
package com.wellario.modules.loginregister;

public class LoginRegisterFieldsConfig {

	public static final String STATUS_DISABLED = "disabled";
	public static final String STATUS_OPTIONAL = "optional";
	public static final String STATUS_REQUIRED = "required";

	/**
	 * The two name fields start as required and the other three as disabled until a setter changes
	 * them.
	 */
	private String mNameStatus = STATUS_REQUIRED;
	private String mLastNameStatus = STATUS_REQUIRED;
	private String mDateOfBirthStatus = STATUS_DISABLED;
	private String mPhoneNumberStatus = STATUS_DISABLED;
	private String mLoyaltyIdStatus = STATUS_DISABLED;

	public String getNameStatus() {
		return mNameStatus;
	}

	/**
	 * Any string is stored as given, and nothing checks it against the three status constants.
	 */
	public void setNameStatus(String nameStatus) {
		mNameStatus = nameStatus;
	}

	public String getLastNameStatus() {
		return mLastNameStatus;
	}

	public void setLastNameStatus(String lastNameStatus) {
		mLastNameStatus = lastNameStatus;
	}

	public String getDateOfBirthStatus() {
		return mDateOfBirthStatus;
	}

	public void setDateOfBirthStatus(String dateOfBirthStatus) {
		mDateOfBirthStatus = dateOfBirthStatus;
	}

	public String getPhoneNumberStatus() {
		return mPhoneNumberStatus;
	}

	public void setPhoneNumberStatus(String phoneNumberStatus) {
		mPhoneNumberStatus = phoneNumberStatus;
	}

	public String getLoyaltyIdStatus() {
		return mLoyaltyIdStatus;
	}

	public void setLoyaltyIdStatus(String loyaltyIdStatus) {
		mLoyaltyIdStatus = loyaltyIdStatus;
	}

}
