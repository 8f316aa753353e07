/*
 * Holds one account row for _DbBase, where every field with both a getter and a setter is a column
 * and id is filled back after insert. The password column holds encrypted text: putTruePassword
 * and readTruePassword convert between it and the plain password, and regState carries a
 * registration result alongside the row without being stored.
 */
package loginserver;

import common.utils.StringUtils;

import java.sql.Timestamp;

/**
 * A row of table Login; state 0 ok, 1 forbidden, 2 sealed. The password is stored encrypted.
 */
public class LoginBean {

	private int id;
	private String name;
	private String password;
	private Timestamp createDate;
	private Timestamp lastLogin;
	private int state;
	private int unionId;
	private String ua;
	private String phone;
	private String answer;
	private String question;
	/**
	 * Package-private, unlike the other fields, but its getter and setter still make it a column;
	 * findOrCreate stores the partner user id, char 127 and the channel suffix here, and looks the
	 * account up by that same string.
	 */
	String nameOther;
	/**
	 * findOrCreate stores the partner's bare user id here.
	 */
	private String passwordOther;

	/** the outcome of UserService.regUser, 0 when registered; no column */
	public int regState;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Timestamp getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Timestamp createDate) {
		this.createDate = createDate;
	}

	public Timestamp getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(Timestamp lastLogin) {
		this.lastLogin = lastLogin;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getUnionId() {
		return unionId;
	}

	public void setUnionId(int unionId) {
		this.unionId = unionId;
	}

	public String getUa() {
		return ua;
	}

	public void setUa(String ua) {
		this.ua = ua;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getNameOther() {
		return nameOther;
	}

	public void setNameOther(String nameOther) {
		this.nameOther = nameOther;
	}

	public String getPasswordOther() {
		return passwordOther;
	}

	public void setPasswordOther(String passwordOther) {
		this.passwordOther = passwordOther;
	}

	/**
	 * The plain text's UTF-8 bytes are XORed with the key's bytes, repeating the key, then
	 * Base64-encoded, so the stored value is plain ASCII.
	 */
	public void putTruePassword(String plain) {
		this.password = StringUtils.encrypt(plain, PASSWORD_KEY);
	}

	/**
	 * XOR with the same key bytes a second time restores the originals, so reading after
	 * putTruePassword returns the plain text that was put.
	 */
	public String readTruePassword() {
		return StringUtils.decrypt(password, PASSWORD_KEY);
	}

	/** the key LoginDAO.midNameAndPassword encrypts with */
	private static final String PASSWORD_KEY = "PASSWORD_KEY_PLACEHOLDER";
}
