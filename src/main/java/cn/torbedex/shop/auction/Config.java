/*
 * Stores a configuration entry: a string value keyed by id, with a memo, plus the fields inherited
 * from DataEntity.
 */
package cn.torbedex.shop.auction;

public class Config extends DataEntity {
	private String id;
	private String value;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	private String memo;

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
