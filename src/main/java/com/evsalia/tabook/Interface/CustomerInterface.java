/*
 * Getter and setter contract for a customer record: a numeric id, customer_id and device_id, and a
 * string publisher_id and uid.
 */
package com.evsalia.tabook.Interface;

public interface CustomerInterface
{
	public abstract int  getId();
	public abstract void setId(int aId);

	public abstract int getCustomer_id();
	public abstract void setCustomer_id(int aCustomer_id);

	public abstract String getPublisher_id();
	public abstract void setPublisher_id(String aPublisher_id);

	public abstract String getUid();
	public abstract void setUid(String aUid);

	public abstract int getDevice_id();
	public abstract void setDevice_id(int aDevice_id);
}
