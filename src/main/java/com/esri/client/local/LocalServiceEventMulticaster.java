/*
 * Chains start and stop listeners into a binary tree of AWTEventMulticaster nodes, so a
 * LocalService keeps one field per event type and reaches every listener with one call. Adding
 * builds a new node that holds the old chain and the new listener. Dispatch calls the left side
 * before the right, so listeners hear events in the order they were added.
 */
package com.esri.client.local;

import java.awt.AWTEventMulticaster;
import java.util.EventListener;

public class LocalServiceEventMulticaster extends AWTEventMulticaster implements LocalServiceStartCompleteListener, LocalServiceStopCompleteListener {
	   protected LocalServiceEventMulticaster(EventListener a, EventListener b) {
	      super(a, b);
	   }

	   public static LocalServiceStartCompleteListener add(LocalServiceStartCompleteListener a, LocalServiceStartCompleteListener b) {
	      return (LocalServiceStartCompleteListener)addInternal(a, b);
	   }

	   public static LocalServiceStartCompleteListener remove(LocalServiceStartCompleteListener l, LocalServiceStartCompleteListener oldl) {
	      return (LocalServiceStartCompleteListener)removeInternal(l, oldl);
	   }
	   
	   public static LocalServiceStopCompleteListener add(LocalServiceStopCompleteListener a, LocalServiceStopCompleteListener b) {
		      return (LocalServiceStopCompleteListener)addInternal(a, b);
		   }

		   public static LocalServiceStopCompleteListener remove(LocalServiceStopCompleteListener l, LocalServiceStopCompleteListener oldl) {
		      return (LocalServiceStopCompleteListener)removeInternal(l, oldl);
		   }

	   public void localServiceStartComplete(LocalServiceStartCompleteEvent e) {
	      if(a != null) {
	         ((LocalServiceStartCompleteListener)a).localServiceStartComplete(e);
	      }

	      if(b != null) {
	         ((LocalServiceStartCompleteListener)b).localServiceStartComplete(e);
	      }

	   }
	   
	   public void localServiceStopComplete(LocalServiceStopCompleteEvent e) {
		      if(a != null) {
		         ((LocalServiceStopCompleteListener)a).localServiceStopComplete(e);
		      }

		      if(b != null) {
		         ((LocalServiceStopCompleteListener)b).localServiceStopComplete(e);
		      }

		   }

	   /**
	    * Hides the base addInternal so that new nodes are of this class, which implements both
	    * listener interfaces. A null side returns the other side unwrapped, so add(null, l1) is l1
	    * and add(l1, l2) is a node (l1, l2).
	    */
	   protected static EventListener addInternal(EventListener a, EventListener b) {
	      if(a == null) {
	         return b;
	      } else {
	         return (b == null?a:new LocalServiceEventMulticaster(a, b));
	      }
	   }

	   /**
	    * Overrides the base remove so that rebuilt nodes come from this class's addInternal,
	    * because base nodes would fail the casts in add and remove. Removing l2 from ((l1, l2),
	    * l3) finds no direct match, shrinks the left side to l1 and returns a new node (l1, l3). A
	    * tree with no match is returned as it is.
	    */
	   protected EventListener remove(EventListener oldl) {
	      if(oldl == this.a) {
	         return this.b;
	      } else if(oldl == this.b) {
	         return this.a;
	      } else {
	         EventListener a2 = removeInternal(this.a, oldl);
	         EventListener b2 = removeInternal(this.b, oldl);
	         return this.a == a2 && this.b == b2?this:addInternal(a2, b2);
	      }
	   }

	}
