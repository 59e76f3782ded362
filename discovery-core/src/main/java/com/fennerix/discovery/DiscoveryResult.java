/*
 * Tracks one discovery run's lifecycle: started sets ONGOING and the start time, finished or error
 * set the final state and the end time, and the pause and stitching flags change the reported
 * state while the run is ongoing. The pause and stitching fields are transient, so Java
 * serialization does not keep them.
 */
package com.fennerix.discovery;

import com.fennerix.discovery.status.DiscoveryState;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.ModelUtil;

import java.util.Date;

/**
 * State and timing of a discovery.
 */
public class DiscoveryResult{
	private DiscoveryState state = DiscoveryState.NOT_STARTED; // final state of the discovery
	private Date startTime = null; // time when it started
	private Date endTime = null; // time it ended
	private Error error = null; // the error that ended the discovery
	
	private transient boolean isStitching;
	
	private transient Long pausedUntil; // discovery will be paused until this date
	
	/**
	 * Fills in a start time if none was recorded, so the result carries both a start and an end
	 * time; the end time is always the moment of this call.
	 */
	public void error(Error e){
		this.state = DiscoveryState.ERROR;
		this.error = e;
		if( startTime == null ){
			startTime = new Date();
			LoggerFactory.getLogger(getClass()).warn("error without a start time");
		}
		
		endTime = new Date();
	}
	
	public void finished(DiscoveryState state){
		this.state = state;
		if( startTime == null ){
			startTime = new Date();
			LoggerFactory.getLogger(getClass()).warn("finished without a start time");
		}
		endTime = new Date();
	}
	
	public Date getEndTime() {
		return endTime;
	}
	
	public Error getError() {
		return error;
	}
	
	public Long getPausedUntil() {
		return pausedUntil;
	}
	
	public Date getStartTime() {
		return startTime;
	}
	
	/**
	 * While the state is ONGOING, a pause takes precedence over stitching; other states are
	 * returned unchanged, so a pause left set on a finished run has no effect.
	 */
	public DiscoveryState getState() {
		if( state == DiscoveryState.ONGOING ){
			if( pausedUntil != null ){
				return DiscoveryState.PAUSED;
			} else if( isStitching ){
				return DiscoveryState.STITCHING;
			}
		}
		
		return state;
	}
	
	/**
	 * Passing null clears the pause.
	 */
	public void setPaused(Long pausedUntil) {
		this.pausedUntil = pausedUntil;
	}
	
	public void setState(DiscoveryState state) {
		this.state = state;
	}
	
	public void setStitching(boolean isStitching) {
		this.isStitching = isStitching;
	}	
	
	public void started() {
		this.state = DiscoveryState.ONGOING;
		this.startTime = new Date();
	}
	
	@Override
	public String toString() {
		String msg = "";
		if( startTime == null && endTime == null ){
			msg += "Not started";
		}
		if( startTime != null ){
			msg += ModelUtil.getDateFormat().format(this.startTime);
		}
		if( endTime != null ){
			msg += " -> " + ModelUtil.getDateFormat().format(this.endTime);
		}
		if( pausedUntil != null ){
			msg += " (paused until: "+(new Date(pausedUntil))+")";
		}
		if( error != null ){
			return "DiscoveryResult(" + getState() + ", " + msg + ", " + error +")"; 
		}
		
		return "DiscoveryResult(" + getState() + ", " + msg + ")";
	}
}
