/*
 * Wraps a Thread around a Runnable and adds boolean flags set through plain setters. The class
 * never reads them itself, so any sleeping or stopping happens only where other code polls
 * isSleepNeeded, isKillNeeded or isRunning.
 */
package com.privinex.coletto.schedule.factory;

public class CustomThread extends Thread {
	private boolean sleepFlag = false;
	private boolean killFlag = false;
	private boolean sleepStatus = false;
	private boolean runningStatus = false;
	private boolean startStatus = false;
	
	public CustomThread(Runnable target) {
		super(target);
	}
	
	public void setSleepFlag(boolean sleepFlag){
		this.sleepFlag = sleepFlag;
	}

	public void setKillFlag(boolean killFlag){
		this.killFlag = killFlag;
	}
	
	/**
	 * Reports the request made through setSleepFlag, not whether the thread is actually asleep.
	 */
	public boolean isSleepNeeded(){
		return sleepFlag;
	}
	
	public boolean isKillNeeded(){
		return killFlag;
	}
	
	public boolean isRunning(){
		return runningStatus;
	}

	public void setSleepStatus(boolean sleepStatus){
		this.sleepStatus = sleepStatus;
	}
	
	public void setRunningStatus(boolean runnningStatus){
		this.runningStatus = runnningStatus;
	}
	
	public void setStartStatus(boolean startStatus){
		this.startStatus = startStatus;
	}
}
