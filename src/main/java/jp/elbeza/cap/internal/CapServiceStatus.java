/*
 * Plain mutable holder for service state: a maintenance flag (service availability is its
 * inverse), a content view URL, a list of service entries as maps, and a reset interval. Setters
 * store values as given, without any checks.
 */
package jp.elbeza.cap.internal;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * サービスの状態を保持するクラス
 */
public class CapServiceStatus
{
	private boolean mMaintenance = false;
	public boolean isAvailableService()
	{
		return !mMaintenance;
	}
	public boolean isMainenance()
	{
		return mMaintenance;
	}
	public void setMainenance(boolean isMaintenance)
	{
		this.mMaintenance = isMaintenance;
	}
	
	private String mContentViewUrl = "";
	public String getContentViewUrl()
	{
		return mContentViewUrl;
	}
	public void setContentViewUrl(String contentViewUrl)
	{
		this.mContentViewUrl = contentViewUrl;
	}
	
	private List<Map<String, Object>> mServiceList = Collections.emptyList();
	public List<Map<String, Object>> getServiceList() {
		return mServiceList;
	}
	public void setServiceList(List<Map<String, Object>> serviceList) {
		this.mServiceList = serviceList;
	}
	
	/**
	 * Defaults to 1000*60*60*24 = 86,400,000 ms, one day.
	 */
	private long mResetIntervalMSec = 1000 * 60 * 60 * 24;
	public long getResetIntervalMSec()
	{
		return mResetIntervalMSec;
	}
	public void setResetIntervalMSec(long resetIntervalMSec)
	{
		this.mResetIntervalMSec = resetIntervalMSec;
	}
}
