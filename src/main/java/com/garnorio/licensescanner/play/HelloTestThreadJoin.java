package com.garnorio.licensescanner.play;

import java.util.ArrayList;
import java.util.List;

/**
 * Experiment with multiple threads that do work, and then use Java Thread join
 * to wait for them to finish our work. 
 * 
 * For ex, if a program has a worker thread that downloads a file,
 * after the downloading is complete, and you want to do something
 * with the file, you need to make sure that the worker thread has finished 
 * its work of downloading the file. 
 * 
 * Use Java Thread.join() to wait for other threads to finish. 
 *
 */
public class HelloTestThreadJoin {

	public static void main(String[] args) {
		
		int numberOfThreads = 4;
		List<Thread> workerThreads = new ArrayList<>();
		
		System.out.println("Hello");
		
		for ( int i = 1; i <= numberOfThreads; i++ ) {
			// create your runner class and wrap it in a thread
			// key is to pass over any metadata that is needed for joins
			// here, i am passing over an id so that all threads can be uniquely identified
			HelloTestThreadRunner h = new HelloTestThreadRunner(i, "thread "+i);
			Thread t = new Thread (h);
			
			t.setName("thread"+i);
			
			// important! for the join command, in main need to keep track of the thread object
			t.start();
			workerThreads.add(t);
			
		}

		System.out.println("Main thread " + Thread.currentThread().getName() + " will wait for worker threads to complete.");

		// this is what you need to give main the ability to wait on the child threads
		// use of try/catch block is required by Java. See API doc
		for (Thread t : workerThreads) {
			try {
				t.join();
			} catch (InterruptedException e) {
				System.out.println("Main thread " + t.getName() + " had a problem joining worker thread " + t.getName());
				e.printStackTrace();
			}
		}
		
		
		// at this point, main will only continue once all child threads have completed
		System.out.println("All worker threads completed. Back in main method.");


	}

}
