package com.melsania.database;

/**
  ********************
  **** Semaphore
  ********************
  **/

	public final class Semaphore 
//===========================
	{
		private int ref_count;

		public  Semaphore() { ref_count = 0; }
		public  Semaphore(int v) { ref_count = v; }

		public  synchronized void Wait(){//P	 --- Hold on ----
		  // Loops because wait can return before a count is available. Interrupts are swallowed,
		  // so this returns only after taking a count.
		  while(ref_count <= 0) {
		   try {
			wait();
		   } catch (InterruptedException e) {
		   }
		  }  ref_count--;
		}
		public  synchronized void Signal(){//V      --- Notify ---
		  // Each Signal adds one count and wakes a single waiter.
		  ref_count++; notify(); //in order to wakeup other threads
		}
	}
