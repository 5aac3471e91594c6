package com.cyritro.pot.smart.game.findpearl;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

// A lock-free concurrent LIFO stack.
public class LockFreeStack<T> {

  /**
   * The field name strings must match the volatile fields a and b below, or newUpdater throws at
   * class load.
   */
  private static final AtomicReferenceFieldUpdater<LockFreeStack, LockFreeStack.Node2> headUpdater = AtomicReferenceFieldUpdater.newUpdater(LockFreeStack.class, LockFreeStack.Node2.class, "a");
  private static final AtomicReferenceFieldUpdater<LockFreeStack, LockFreeStack.Node2> tailUpdater = AtomicReferenceFieldUpdater.newUpdater(LockFreeStack.class, LockFreeStack.Node2.class, "b");
  // a: top of the stack, b: recycled nodes; the updaters above look these fields up by name
  volatile Node2<T> a = null, b = null;

  private void release(Node2<T> node){
    node.value = null;

    for(;;){
      // The node is put on the free list b with a CAS retry loop, so concurrent releases are not
      // lost.
      node.next = b;

      if(casTail(node.next, node)){
        break;
      }
    }
  }
  
  private boolean casHead(Node2<T> pre, Node2<T> cur){
    return headUpdater.compareAndSet(this, pre, cur);
  }
  
  private Node2<T> allocateNode(){
    Node2<T> tail;

    for(;;){
      // An empty free list falls back to a new allocation.
      if((tail = this.b) == null){
        return new Node2<T>();
      }else if( casTail(tail, tail.next) ){
        break;
      }
    }

    return tail;
  }
  
  private boolean casTail(Node2<T> pre, Node2<T> cur){
    return tailUpdater.compareAndSet(this, pre, cur);
  }
  
  // Removes the top object from the stack and returns the object, or [null] if the stack is empty.

  public T pop(){
    Node2<T> pre, cur;

    for(;;){
      if((pre = a) == null){
        return null;
      }else{
        // cur is read before the CAS; if the CAS fails, a is reread and the step is retried.
        cur = pre.next;

        if( casHead(pre, cur) ){
          break;
        }
      }
    }

    T value = pre.value;
    // The value is read before release, because release clears it and makes the node reusable.
    release(pre);

    return value;
  }
  
  // Adds an object to the top of the stack.

  public void push(T value){
    Node2<T> cur;

    cur = allocateNode();
    
    cur.value = value;
    
    for(;;){
      // cur.next is set to the current top inside each attempt, so a retry relinks to the new top.
      if( casHead(cur.next = a, cur) ){
        break;
      }
    }
  }
  
  private static class Node2<T>{
    volatile T value;
    volatile Node2<T> next;
  }
}
