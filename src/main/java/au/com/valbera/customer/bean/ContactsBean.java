/*
 * Holds one address-book contact: name, pinyin, ids, a number and email with lists of
 * alternatives, an account state and a nation code. The number and email getters fall back to the
 * lists, canInvite and canTransfer read the state, and setNationCode derives its code from the
 * resolved number.
 */
package au.com.valbera.customer.bean;

import android.text.TextUtils;

import au.com.valbera.customer.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ContactsBean {

	private String name;
	private String namePinyin;
	private String id;
	private String rawId;
	private String number;
	private String email;
	private List<String> numList;
	private List<String> emailList;
	private UserStateInfo stateInfo;
	private String nationCode;

	/**
	 * Leaves numList and emailList null, so getNumList and getEmailList return null for contacts
	 * built this way.
	 */
	public ContactsBean(String name, String number) {
		this.name = name;
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getNumList() {
		return numList;
	}

	public ContactsBean() {
		numList = new ArrayList<String>();
		emailList = new ArrayList<String>();
	}


	@Override
	public String toString() {
		return "ContactsBean [name=" + name + ", pinyin=" + namePinyin
				+ ", id=" + id + ", rawId=" + rawId + ", number=" + number
				+ ", email=" + email + "]";
	}

	/**
	 * Tries the single number, then the first list entry, then an empty string, so it never
	 * returns null; with number empty and two list entries it returns the first entry.
	 */
	public String getNumber() {
		if(!TextUtils.isEmpty(number)){
			return number;
		}else{
			if(numList != null && !numList.isEmpty()){
				return numList.get(0);
			}else{
				return "";
			}
		}
	}
	
	public String getEmail() {
		if(!TextUtils.isEmpty(email)){
			return email;
		}else{
			if(emailList != null && !emailList.isEmpty()){
				return emailList.get(0);
			}else{
				return "";
			}
		}
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNamePinyin() {
		return namePinyin;
	}

	public void setNamePinyin(String namePinyin) {
		this.namePinyin = namePinyin;
	}


	public List<String> getEmailList() {
		return emailList;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public UserStateInfo getStateInfo() {
		return stateInfo;
	}

	public void setStateInfo(UserStateInfo stateInfo) {
		this.stateInfo = stateInfo;
	}
	
	/**
	 * False while no state is known; otherwise true only for a contact without an account.
	 */
	public boolean canInvite(){
		if(stateInfo == null){
			return false;
		}else{
			return !stateInfo.isHasAccount();
		}
	}
	
	public boolean canTransfer(){
		if(stateInfo == null){
			return false;
		}else{
			return stateInfo.isHasAccount() && stateInfo.isBalanceAccountActive();
		}
	}

	public String getNationCode() {
		return nationCode;
	}

	/**
	 * Reads getNumber, so fill the number or numList first; when that is empty, any earlier code
	 * stays in place.
	 */
	public void setNationCode() {
		String number = getNumber();
		if(!TextUtils.isEmpty(number)){
			nationCode = Utils.getNationCode(number);
		}
	}

	public String getRawId() {
		return rawId;
	}

	public void setRawId(String rawId) {
		this.rawId = rawId;
	}
}
