/*
 * Keeps integer values in a binary search tree ordered by a caller-supplied comparator, balanced
 * as a min-heap on random priorities. Nodes are integer handles into one NodePool, each with five
 * slots: left, right, parent, priority, value. Released nodes go onto a free list threaded through
 * the left slot and are reused by later inserts. Removal raises a node's priority to the sentinel,
 * rotates it down to a leaf, then unlinks it.
 */
package com.esri.core.geometry;

class Treap  {
  static abstract class KeyComparator {
    abstract int compare(int e1, int e2);
  }
  
  /**
   * Holds every node, live or free; the pool is never shrunk, so handles stay valid until
   * released.
   */
  private NodePool nodes_;
  private int root_;
  private int freeHead_;
  /**
   * Must be set before any insert into a non-empty tree or any find on one; the first insert into
   * an empty tree never calls it.
   */
  private KeyComparator comparator_;   
  private int count_;
  private int seed_ = 124234251;
  
  public Treap() {
    root_ = nil(); 
    freeHead_ = nil(); 
    count_ = 0;
    
    nodes_ = new NodePool(0);
    nodes_.reserve(256);
  }   
    
  public void setComparator(KeyComparator comparator) {
    comparator_ = comparator;
  }
  
  KeyComparator getComparator() {
    return comparator_;
  }
  
  public int insert(int value) {
    // Equal keys (cmp == 0) go right, so duplicates are kept and land after the existing equal
    // values in order.
    int ii = allocateNode(value);
    if (root_ == nil()) {
      root_ = ii;
      return ii;
    }
    for (int i = root_; i != nil();) {
      int cmp = comparator_.compare(value, getValue(i));
      if (cmp < 0) {
        int left = getLeft(i);
        if (left == nil()) {
          setLeft(i, ii);
          setParent(ii, i);
          break;
        }
        
        i = left;
      }
      else {
        int right = getRight(i);
        if (right == nil()) {
          setRight(i, ii);
          setParent(ii, i);
          break;
        }
        
        i = right;
      }
    }
    
    // Rotations can lift the new node to the top; only then is its parent nil, which is how the
    // root change is detected.
    bubbleUp(ii);
    
    if (getParent(ii) == nil())  {
      root_ = ii;
    }
    
    return ii;
  }
  
  public void remove(int i) {
    // With the largest priority, siftDown keeps rotating the node below its smaller-priority child
    // until it has no children.
    setPriority(i, Randoms.sentinel()); //Push it down to a leaf before removing.
    
    int rootNewFirst = nil(), rootNewLast = nil();
    // The root's children are saved first because siftDown's first rotation makes one of them the
    // new root, and the other checks cannot tell which.
    boolean rootRemoval = root_ == i;
    if (rootRemoval) {
      rootNewFirst = getLeft(root_);
      rootNewLast = getRight(root_);
      if (rootNewFirst == nil() && rootNewLast == nil()) {
        releaseNode(root_, false);
        root_ = nil();
        return;
      }
    }
    
    siftDown(i);

    //At this point the node is a leaf.
    int p = getParent(i);
    if (p != nil()) {
      if (getLeft(p) == i) setLeft(p, nil());
      else setRight(p, nil());
    }
    
    releaseNode(i, false);
    
    if (rootRemoval) {
      // The lifted child is the one whose parent became nil; if the left child still has a parent,
      // the right one was raised.
      root_ = (rootNewFirst != nil() && getParent(rootNewFirst) == nil()) ? rootNewFirst : rootNewLast;
    }
  }
  
  
  public int find(int value) {
    int node = root_;
    while(node != nil()) {
      int cmp = comparator_.compare(value,getValue(node));
      // Stops at the first equal node on the descent, which with duplicates need not be the first
      // equal value in order.
      if (cmp == 0) break;
      if (cmp < 0) {
        node = getLeft(node);
      }
      else {
        node = getRight(node);
      }
    }
    
    return node;
  }
  
  public int getValue(int hnode) {
    return nodes_.get(hnode + 4);
  }
  
  public int getLeft(int hnode) {
    return nodes_.get(hnode + 0);
  }
  
  public int getRight(int hnode) {
    return nodes_.get(hnode + 1);
  }
  
  public int getParent(int hnode) {
    return nodes_.get(hnode + 2);
  }
  
  public int successor(int hnode) {
    int right = getRight(hnode);
    if (right != nil()) {
      //Return left-most child on the right, or the right.
      int child = nil();
      while (right != nil()) {
        child = right;
        right = getLeft(right);
      }
      return child;
    }
    
    //No right node. Return the first ancestor reached from its left side.
    int node = hnode;
    int p = getParent(node);
    while (p != nil()) {
      if (getLeft(p) == node) return p;
      node = p;
      p = getParent(node);
    }
    
    return nil();
  }
  
  public int predecessor(int hnode) {
    int left = getLeft(hnode);
    if (left != nil()) {
      //Return right-most child on the left, or the left.
      int child = nil();
      while (left != nil()) {
        child = left;
        left = getRight(left);
      }
      return child;
    }
    
    //No left node. Return the first ancestor reached from its right side.
    int node = hnode;
    int p = getParent(node);
    while (p != nil()) {
      if (getRight(p) == node) return p;
      node = p;
      p = getParent(node);
    }
    
    return nil();
  }
  
  public int first() {
    int node = root_;
    while (node != nil()) {
      int left = getLeft(node);
      if (left == nil()) return node;
      
      node = left;
    }
    
    return nil();
  }
  
  public int last() {
    int node = root_;
    while (node != nil()) {
      int right = getRight(node);
      if (right == nil()) return node;
      
      node = right;
    }
    
    return nil();
  }
  
  public void setValue(int node, int value) {
    nodes_.set(node + 4, value);
  }

  public int getRoot() {
    return root_;
  }
  
  public static int nil() {
    return -1;
  }
  
  /**
   * Returns every node to the free list recursively, decrementing count_ once per node; recursion
   * depth equals the tree height.
   */
  public void clear() {
    releaseNode(root_, true);
    root_ = nil();
  }
  
  public int size() {
    return count_;
  }
  
  public int height() {
    return heightOf(root_);
  }
  
  private int priority(int hnode) {
    return nodes_.get(hnode + 3);
  }
  
  private void siftDown(int node) {
    int left = getLeft(node);
    int right = getRight(node);
    int p = priority(node);
    
    while (left != nil() || right != nil()) {
      // A missing child counts as the sentinel so it is never chosen; ties go to the left child.
      int heapLeft = left != nil() ? priority(left) : Randoms.sentinel();
      int heapRight = right != nil() ? priority(right) : Randoms.sentinel();
      
      // Heap order holds once the node's priority is no greater than both children's, so sifting
      // stops there.
      if (p <= Math.min(heapLeft, heapRight)) return;
      
      if (heapLeft <= heapRight) {
        // rotateRight takes the child to raise, while rotateLeft takes the parent to lower; here
        // both lift a child of node above it.
        rotateRight(left);
      }
      else {
        rotateLeft(node);
      }
      
      left = getLeft(node);
      right = getRight(node);
    }
  }
  
  private void bubbleUp(int node) {
    int p = priority(node);
    
    int parent = getParent(node);
    while (parent != nil() && priority(parent) > p) {
      // A left child is raised with rotateRight on itself, a right child with rotateLeft on its
      // parent, so node moves up one level per pass.
      if (getLeft(parent) == node) {
        rotateRight(node);
      }
      else {
        rotateLeft(parent);
      }
        
      parent = getParent(node);
    }
  }
  
  private void rotateLeft(int node) {
    int right = getRight(node);
    setParent(right, getParent(node));
    setParent(node, right);
    int child = getLeft(right);
    setRight(node, child);
    if (child != nil())
      setParent(child, node);
    
    setLeft(right, node);
    
    int parent = getParent(right);
    if (parent != nil()) {
      if (getLeft(parent) == node)
        setLeft(parent, right);
      else
        setRight(parent, right);
    }
  }
  
  private void rotateRight(int node) { 
    // Despite its name, left is node's parent; node must be its left child, and after the rotation
    // left becomes node's right child.
    int left = getParent(node);
    setParent(node, getParent(left));
    setParent(left, node);
    int child = getRight(node);
    setLeft(left, child);
    if (child != nil())
      setParent(child, left);
    
    setRight(node, left);
    
    int parent = getParent(node);
    if (parent != nil()) {
      if (getLeft(parent) == left)
        setLeft(parent, node);
      else
        setRight(parent, node);
    }
  }
  
  private void setParent(int hNode, int parent) {
    nodes_.set(hNode + 2, parent);
  }
  
  private void setLeft(int hNode, int left) {
    nodes_.set(hNode + 0, left);
  }
  
  private void setRight(int hNode, int right) {
    nodes_.set(hNode + 1, right);
  }
  
  private void setPriority(int hNode, int priority) {
    nodes_.set(hNode + 3, priority);
  }
  
  private int allocateNode(int value) {
    count_++;
    
    // A reused node already has nil right and parent from releaseNode, so only the left slot
    // holding the free-list link needs resetting.
    if (freeHead_ != nil()) {
      int node = freeHead_;
      freeHead_ = nodes_.get(freeHead_);
      setLeft(node, nil());
      setPriority(node, nextPriority());
      setValue(node, value);
      
      return node;
    }

    // Fresh nodes take the handle grow returns, then the five slots are appended in layout order.
    int node = nodes_.grow();
    nodes_.append(nil());
    nodes_.append(nil());
    nodes_.append(nil());
    nodes_.append(nextPriority());
    nodes_.append(value);
    return node;
  }
  
  private void releaseNode(int node, boolean bRecursive) {
    if (node == nil())
      return;
    
    setParent(node, nil());
    
    if (bRecursive) {
      releaseNode(getRight(node), bRecursive);  
      releaseNode(getLeft(node), bRecursive);
    }
    
    setRight(node, nil());
    // Links the released node into the free list through its left slot, which allocateNode later
    // reads as the next free handle.
    setLeft(node, freeHead_);
    
    freeHead_ = node;
    count_--;
  }
  
  private int nextPriority() {
    // The seed advances on every allocation, so priorities follow one pseudo-random sequence
    // across the whole treap.
    seed_ = Randoms.next(seed_);
    return seed_ & (Randoms.sentinel() >> 1); 
  }
  
  private int heightOf(int node) {
    if (node == nil())
      return 0;
    
    return 1 + Math.max(heightOf(getLeft(node)), heightOf(getRight(node)));
  }
}
