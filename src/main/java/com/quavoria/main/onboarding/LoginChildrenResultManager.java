package com.quavoria.main.onboarding;

/**
 * Carries the result of the login child screens (CreateAccountActivity, LoginEmailActivity) back
 * to LoginActivity. The children may finish one another before LoginActivity sees a result, so
 * the result Intent cannot be relied on; the real request code says which child filled it in.
 */
public class LoginChildrenResultManager {

	/**
	 * Created on first use; a single instance carries the result for the whole process.
	 */
	private static LoginChildrenResultManager instance = null;

	private int resultCode;
	private int realRequestCode;
	private String name;
	private String email;
	private String password;
	private String photoPath;

	public static LoginChildrenResultManager getInstance() {
		if (instance == null) {
			instance = new LoginChildrenResultManager();
		}
		return instance;
	}

	private LoginChildrenResultManager() {
		reset();
	}

	/**
	 * Forgets the last result, so a later child that is left without one reads as cancelled.
	 */
	public void reset() {
		// 0 is Activity.RESULT_CANCELED, so an unset result reads as cancelled; a real request
		// code of 0 means no child answered, which LoginActivity checks.
		resultCode = 0;
		realRequestCode = 0;
		name = null;
		email = null;
		password = null;
		photoPath = null;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public int getRealRequestCode() {
		return realRequestCode;
	}

	public void setRealRequestCode(int realRequestCode) {
		this.realRequestCode = realRequestCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}
}
