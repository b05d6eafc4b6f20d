package com.garnorio.licensescanner.play;

/**
 * The work each thread of {@link HelloTestThreadJoin} does: it says when it starts, works a
 * little, and says when it is done.
 */
public class HelloTestThreadRunner implements Runnable {

	private int id;
	private String name;

	public HelloTestThreadRunner(int id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public void run() {
		System.out.println("Worker " + id + " (" + name + ") starting in " + Thread.currentThread().getName());
		try {
			Thread.sleep(100L * id);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("Worker " + id + " (" + name + ") done");
	}
}
