/*
 * A plain holder for one download range, read and written through getters and setters that do no
 * checks.
 */
package com.evdaro.trms.entity;

/**
 * One download range of a zip: bytes start to end of url, finished of them already saved.
 */
public class ThreadInfo {
	private int id;
	private String url;
	private int start;
	private int end;
	/**
	 * Nothing checks this against start and end, so setFinished stores any int it is given.
	 */
	private int finished;

	public ThreadInfo() {
	}

	public ThreadInfo(int id, String url, int start, int end, int finished) {
		this.id = id;
		this.url = url;
		this.start = start;
		this.end = end;
		this.finished = finished;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public int getFinished() {
		return finished;
	}

	public void setFinished(int finished) {
		this.finished = finished;
	}
}
