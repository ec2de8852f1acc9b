/*
 * Keeps a padded quadtree of entry envelopes in flat pools and walks it with two reusable cursors.
 * Each tree node takes seven slots in tree: four child offsets (quadrant 0 is the xmax/ymax
 * corner, 1 xmin/ymax, 2 xmin/ymin, 3 xmax/ymin), the first and last entry of its list, and the
 * largest value stored at or below it. Each entry takes three slots in indexes (value, previous,
 * next) plus four doubles in workEnvelope at 4*(entry/3). insertEnvelope descends into padded
 * quadrants. The cursors walk the same nodes depth first, rebuilding each node's envelope from a
 * byte path instead of storing it, and can unlink entries into a free list that insertRegion
 * reuses.
 */
package com.esri.core.geometry;

class QuadTreeSearch {
  /**
   * Envelope of the root node, which sits at offset 0 in tree; every traversal starts from a copy
   * of it.
   */
  Envelope2D extent;
  NodePool tree;
  NodePool indexes;
  CoordPool workEnvelope;
  EnvelopeCursor envelopeCursor; // for query
  SegmentCursor segmentCursor; // for hit test

  /**
   * isExact only matters when the cursor is first created; a reused cursor keeps its original
   * exact mode.
   */
  SegmentCursor querySegment(boolean isExact, Segment queryShape, int indexMark) {
    // Only one SegmentCursor exists per owner, so a new query rewinds it and ends any earlier
    // traversal through the returned object.
    if(segmentCursor == null){
      segmentCursor = new SegmentCursor(isExact, this, queryShape, indexMark);
    } else {
      segmentCursor.reset(queryShape, indexMark);
    }
    return segmentCursor;
  }
  
  /**
   * Reuses one cursor in the same way; reset rewinds it to the root list.
   */
  EnvelopeCursor queryEnvelope() {
    if (envelopeCursor == null) {
      envelopeCursor = new EnvelopeCursor(this);
    }
    else {
      envelopeCursor.reset();
    }
    
    return envelopeCursor;
  }
  
  /**
   * Slot 6 keeps the largest value passed through or stored at the node; fresh nodes start at -1,
   * so the first update stores value. Cursors compare it with their level to skip whole subtrees.
   */
  private void updateLevel(int node, int value) {
    tree.set(node+6, Math.max(value, tree.get(node+6)));
  }

  /**
   * Rewinds segmentCursor in place for a new segment, so querySegment must have created it first;
   * the cursor keeps its exact mode and visited marks.
   */
  public void updateSegment(Segment segment, int indexMark) {
    segmentCursor.reset(segment, indexMark);
  }

  /**
   * Descends from the node at offset, whose envelope is nodeEnv. At each step it picks the padded
   * quadrant whose centre lies nearest env2D's centre and steps in only when that quadrant
   * contains env2D, then appends the entry to the node where it stopped. A negative reIndex
   * appends a fresh entry slot; otherwise the freed slot reIndex is reused.
   */
  void insertEnvelope(int index, Envelope2D env2D, byte startLevel, Envelope2D nodeEnv, int offset, int reIndex) {
    Point2D center = new Point2D();
    env2D.queryCenter(center);
    Envelope2D nodeEnvelope = new Envelope2D();
    nodeEnvelope.setCoords(nodeEnv);
    Point2D c2 = new Point2D();
    Envelope2D quad[] = new Envelope2D[4];
    quad[0] = new Envelope2D();
    quad[1] = new Envelope2D();
    quad[2] = new Envelope2D();
    quad[3] = new Envelope2D();
    // startLevel is the depth of offset, so no entry lands more than 8 levels below the root.
    for (int level = startLevel; level < 8; level++) {
      nodeEnvelope.queryCenter(c2);
      quad[0].setCoords(c2.x, c2.y, nodeEnvelope.xmax, nodeEnvelope.ymax);
      quad[1].setCoords(nodeEnvelope.xmin, c2.y, c2.x, nodeEnvelope.ymax);
      quad[2].setCoords(nodeEnvelope.xmin, nodeEnvelope.ymin, c2.x, c2.y);
      quad[3].setCoords(c2.x, nodeEnvelope.ymin, nodeEnvelope.xmax, c2.y);
      // Put the tested geometry into the bin, which has the minimal distance
      // between envelope center and quad center. If the safety padding is
      // applied, it could force the quad to contain multiple entries. However,
      // safety padding is required for proper hittest.
      double paddingX = quad[0].getWidth() / 4;
      double paddingY = quad[0].getHeight() / 4;

      // Each side grows by a quarter of the quadrant width, so a padded quadrant is 1.5 times its
      // size: node [0,8] gives quadrant 0 as [4,8], padded to [3,9].
      quad[0].inflate(paddingX, paddingY);
      quad[1].inflate(paddingX, paddingY);
      quad[2].inflate(paddingX, paddingY);
      quad[3].inflate(paddingX, paddingY);
      int qBest = 0;
      quad[qBest].queryCenter(c2);
      double bestDist = Point2D.distance(c2, center);
      quad[1].queryCenter(c2);
      double dist = Point2D.distance(c2, center);
      // Strict comparisons keep the lowest quadrant number on ties; an envelope centred exactly on
      // the node centre is equally far from all four and picks 0.
      if (dist < bestDist) {
        bestDist = dist;
        qBest = 1;
      }

      quad[2].queryCenter(c2);
      dist = Point2D.distance(c2, center);
      if (dist < bestDist) {
        bestDist = dist;
        qBest = 2;
      }
      quad[3].queryCenter(c2);
      dist = Point2D.distance(c2, center);
      if (dist < bestDist) {
        bestDist = dist;
        qBest = 3;
      }

      // Example: in node [0,8]x[0,8], env2D [5,6]x[5,6] has centre (5.5,5.5), which is nearest
      // quadrant centre (6,6), and [3,9]x[3,9] holds it, so the walk enters child 0.
      if (qBest == 0 && quad[0].contains(env2D)) {
        int next = tree.get(offset+0);
        // A missing child is appended to tree as seven slots of -1: no children, an empty list and
        // slot 6 at -1.
        if(next == -1){
          next = tree.size();
          tree.set(offset+0, next);
          tree.resize(next+7, -1.0);
        }
        // Every node passed on the way down records index, which keeps slot 6 a subtree maximum.
        updateLevel(offset, index);
        offset = next;
        // The padded quadrant becomes the next node envelope, matching how the cursors derive
        // child envelopes.
        nodeEnvelope.setCoords(quad[qBest]);
        continue;
      }
      else if (qBest == 1 && quad[1].contains(env2D)) {
        int next = tree.get(offset+1);
        if(next == -1){
          next = tree.size();
          tree.set(offset+1, next);
          tree.resize(next+7, -1.0);
        }
        updateLevel(offset, index);
        offset = next;
        nodeEnvelope.setCoords(quad[qBest]);
        continue;
      }
      else if (qBest == 2 && quad[2].contains(env2D)) {
        int next = tree.get(offset+2);
        if(next == -1){
          next = tree.size();
          tree.set(offset+2, next);
          tree.resize(next+7, -1.0);
        }
        updateLevel(offset, index);
        offset = next;
        nodeEnvelope.setCoords(quad[qBest]);
        continue;
      }
      else if (qBest == 3 && quad[3].contains(env2D)) {
        int next = tree.get(offset+3);
        if(next == -1){
          next = tree.size();
          tree.set(offset+3, next);
          tree.resize(next+7, -1.0);
        }
        updateLevel(offset, index);
        offset = next;
        nodeEnvelope.setCoords(quad[qBest]);
        continue;
      }
      // Reached when the nearest quadrant does not contain env2D, so the entry stays at this node.
      break;
    }

    updateLevel(offset, index);

    // Add a new index entry.
    int tail = tree.get(offset+4);
    int head = tree.get(offset+5);
    int newIndex;
    int workOffset;
    if(reIndex < 0){
      newIndex = indexes.size();
      // Entry numbers step by 3 in indexes while envelopes take 4 doubles, so entry 6 stores its
      // box at workEnvelope 8 to 11.
      workOffset = 4*(newIndex/3);
      indexes.resize(newIndex+3, -1.0);
      workEnvelope.resize(workOffset+4, NumberUtils.fillValue());
    }
    else{
      newIndex = reIndex;
      workOffset = 4*(newIndex/3);
    }
    // The next pointer is not written: fresh slots are -1 from the resize and freed slots were
    // cleared by removeCurrent, so the new entry ends the list.
    indexes.set(newIndex+0, index);
    workEnvelope.put(workOffset+0, env2D.xmin);
    workEnvelope.put(workOffset+1, env2D.ymin);
    workEnvelope.put(workOffset+2, env2D.xmax);
    workEnvelope.put(workOffset+3, env2D.ymax);
    // The new entry links back to the old last entry, and that entry links forward to it.
    indexes.set(newIndex+1, head);
    if(head != -1){
      indexes.set(head+2, newIndex);
    }
    // An empty list also takes the entry as its first.
    if(tail == -1){
      tree.set(offset+4, newIndex);
    }
    tree.set(offset+5, newIndex);
  }

  // Iterator through all entries with intersecting envelopes.
  static class SegmentCursor {
    /**
     * Lines are tested by clipping their endpoints; other segment types are tested only by their
     * envelope.
     */
    boolean isLine;
    Point2D startPoint;
    Point2D endPoint;
    Envelope2D segmentEnvelope = new Envelope2D();
    
    Envelope2D queryEnvelope = new Envelope2D();
    NodePool stack;
    /**
     * Holds the quadrant byte of each stacked node, with 4 marking where a node's children begin;
     * nextCandidate reads it to move queryEnvelope between nodes.
     */
    ByteStack path;
    /**
     * Set to -2 before the first candidate and -1 once the current node's list is used up;
     * otherwise it is the entry slot in indexes.
     */
    int currentIndex;
    /**
     * Successor of an entry removed by removeCurrent, consumed by the next nextCandidate; -2 when
     * unset.
     */
    int savedIndex;
    /**
     * Exact mode skips entries whose value equals level or that were already returned at this
     * level; otherwise only values above level are returned.
     */
    int level;
    /**
     * Tree depth of the node whose envelope is in queryEnvelope; insertRegion passes it on as the
     * start level.
     */
    byte depth;
    QuadTreeSearch owner;
    
    boolean exact;
    NodePool freeList;
    /**
     * One slot per entry number (entry/3), holding the level at which the entry was last returned
     * or inserted; exact mode only.
     */
    NodePool visited;


    SegmentCursor(boolean isExact, QuadTreeSearch owner, Segment querySegment, int indexMark) {
      this.owner = owner;
      currentIndex = -2;
      savedIndex = -2;
      level = indexMark;
      stack = new NodePool(0);
      path = new ByteStack(0);
      exact = isExact;
      depth = 0;
      isLine = querySegment.getType() == Geometry.Type.LINE;
      if(isLine){
        startPoint = querySegment.getStartXY();
        endPoint = querySegment.getEndXY();
      }else{
        segmentEnvelope = new Envelope2D();
        querySegment.queryEnvelope2D(segmentEnvelope);
      }

      // The root is stacked only in exact mode or when its slot 6 reaches level; otherwise the
      // stack stays empty and nextCandidate returns -1 at once.
      if (exact || owner.tree.get(6) >= level) {
        if(exact){
          visited = new NodePool(0);
          // Sized to the current entry count; insertRegion appends slots for later entries.
          visited.resize(owner.indexes.size()/3,-1.0);
        }
        queryEnvelope = new Envelope2D();
        queryEnvelope.setCoords(this.owner.extent);
        stack.push(0);
        path.push((byte) 0);
      }
    }
    
    /**
     * Keeps exact, visited and freeList, so marks from earlier passes still apply when the same
     * level is reused.
     */
    void reset(Segment querySegment, int indexMark){
      currentIndex = -2;
      savedIndex = -2;
      level = indexMark;
      stack.clear(0);
      path.clear(0);
      depth = 0;
      isLine = querySegment.getType() == Geometry.Type.LINE;
      if(isLine){
        startPoint = querySegment.getStartXY();
        endPoint = querySegment.getEndXY();
      }else{
        querySegment.queryEnvelope2D(segmentEnvelope);
      }
      if (exact || owner.tree.get(6) >= level) {
        queryEnvelope.setCoords(this.owner.extent);
        stack.push(0);
        path.push((byte) 0);
      }
    }

    // Shifts the envelope by two thirds of its size, depending on the pair of quadrants.
    static void shiftEnvelope(byte in, byte out, Envelope2D inOut_env) {
      // A padded quadrant is 1.5 times a child quadrant, so two thirds of its size is the child
      // width, the distance between sibling centres. out is the quadrant just left and in is the
      // sibling entered next. Siblings are stacked from 0 to 3 and popped from 3 down, so out is
      // always the higher number; out 3 with in 1 moves left and up.
      double fx = inOut_env.getWidth() * (1.0 / 1.5);
      double fy = inOut_env.getHeight() * (1.0 / 1.5);
      switch (out) {
      case 1:
        inOut_env.xmax += fx;
        inOut_env.xmin += fx;
        break;
      case 2:
        switch (in) {
        case 1:
          inOut_env.ymax += fy;
          inOut_env.ymin += fy;
          break;
        case 0:
          inOut_env.ymax += fy;
          inOut_env.ymin += fy;
          inOut_env.xmax += fx;
          inOut_env.xmin += fx;
          break;
        }
        break;
      case 3:
        switch (in) {
        case 1:
          inOut_env.ymax += fy;
          inOut_env.ymin += fy;
          inOut_env.xmax -= fx;
          inOut_env.xmin -= fx;
          break;
        case 2:
          inOut_env.xmax -= fx;
          inOut_env.xmin -= fx;
          break;
        case 0:
          inOut_env.ymax += fy;
          inOut_env.ymin += fy;
          break;
        }
        break;
      }
    }

    // Expands the envelope of the given quadrant back to the envelope of its parent.
    static void setQuadrantEnvelope(byte quadrant, Envelope2D inOutEnvelope) {
      // Inverts the derivation of a padded quadrant: with padded width w, the parent width is
      // 4w/3. Parent [0,8] gives quadrant 0 as [3,9]; w = 6 and centre 6 restore xmin 6-6 = 0 and
      // xmax 6+2 = 8.
      double w = inOutEnvelope.getWidth();
      double h = inOutEnvelope.getHeight();
      Point2D p = inOutEnvelope.getCenter();
      switch (quadrant) {
      case 3:
          inOutEnvelope.ymax = p.y + h;
          inOutEnvelope.ymin = p.y - h / 3;
          inOutEnvelope.xmax = p.x + w / 3;
          inOutEnvelope.xmin = p.x - w;
          break;
      case 2:
          inOutEnvelope.ymax = p.y + h;
          inOutEnvelope.ymin = p.y - h / 3;
          inOutEnvelope.xmax = p.x + w;
          inOutEnvelope.xmin = p.x - w / 3;
          break;
      case 1:
          inOutEnvelope.ymax = p.y + h / 3;
          inOutEnvelope.ymin = p.y - h;
          inOutEnvelope.xmax = p.x + w;
          inOutEnvelope.xmin = p.x - w / 3;
          break;
      case 0:
          inOutEnvelope.ymax = p.y + h / 3;
          inOutEnvelope.ymin = p.y - h;
          inOutEnvelope.xmax = p.x + w / 3;
          inOutEnvelope.xmin = p.x - w;
          break;
      }
    }

    /**
     * Returns the value of the next entry whose stored box meets the segment's envelope, or is
     * crossed by the line, or -1 when the walk ends. It scans the current node's list, then pops
     * the node and stacks the children that pass the same test and whose subtree maximum exceeds
     * level (in exact mode, every child that passes). It then moves queryEnvelope to the new top
     * by descending, climbing or shifting sideways.
     */
    int nextCandidate() {
      if (stack.size() == 0)
        return -1;

      // After a removal the successor comes from savedIndex, because the removed entry's next
      // pointer has been cleared.
      if (savedIndex == -2) {
        if (currentIndex == -2)
          currentIndex = owner.tree.get(4);
        else
          currentIndex = owner.indexes.get(currentIndex+2);
      }
      else {
        currentIndex = savedIndex;
        savedIndex = -2;
      }

      Point2D tmp = new Point2D();
      Point2D tmp2 = new Point2D();
      Point2D c = new Point2D();
      Envelope2D qe2D = new Envelope2D();
      Envelope2D q[] = new Envelope2D[4];
      q[0] = new Envelope2D();
      q[1] = new Envelope2D();
      q[2] = new Envelope2D();
      q[3] = new Envelope2D();
      boolean b = false;
      while (!b) {
        while (currentIndex != -1) {
          if(exact){
            if(level == owner.indexes.get(currentIndex)){
              currentIndex = owner.indexes.get(currentIndex+2);
              continue;
            }
            if(level == visited.get(currentIndex/3)){
              currentIndex = owner.indexes.get(currentIndex+2);
              continue;
            }
          }
          else{
            if(level >= owner.indexes.get(currentIndex)){
              currentIndex = owner.indexes.get(currentIndex+2);
              continue;
            }
          }
          // Entry n stores its box at workEnvelope 4*(n/3); entry 3 reads slots 4 to 7.
          int offset = 4 * (currentIndex / 3);
          double xmin = owner.workEnvelope.get(offset+0);
          double ymin = owner.workEnvelope.get(offset+1);
          double xmax = owner.workEnvelope.get(offset+2);
          double ymax = owner.workEnvelope.get(offset+3);
          qe2D.setCoords(xmin, ymin, xmax, ymax);
          if(!isLine){
            if(qe2D.isIntersecting(segmentEnvelope)){
              b = true;
              break;
            }
          }
          else{
            // The endpoints are copied into tmp and tmp2 before every clip, so clipLine is never
            // handed startPoint or endPoint themselves.
            tmp.setCoords(startPoint);
            tmp2.setCoords(endPoint);
            if (qe2D.clipLine(tmp, tmp2) > 0) {
              b = true;
              break;
            }
          }

          currentIndex = owner.indexes.get(currentIndex+2);
        }

        if (currentIndex == -1) {
          // The list is used up, so the node leaves the stack before its children are pushed;
          // ancestors are not kept on the stack.
          int quad_ind = stack.peek();
          stack.pop();
          int q0 = owner.tree.get(quad_ind + 0);
          int q1 = owner.tree.get(quad_ind + 1);
          int q2 = owner.tree.get(quad_ind + 2);
          int q3 = owner.tree.get(quad_ind + 3);

          queryEnvelope.queryCenter(c);
          // Children get the same padding as in insertEnvelope: an eighth of the node width, which
          // is a quarter of a half-width quadrant.
          double dx = queryEnvelope.getWidth() * (1.0 / 8.0);
          double dy = queryEnvelope.getHeight() * (1.0 / 8.0);

          // Marker 4 separates this node's children in path from the siblings below them.
          path.push((byte) 4);

          if (q0 != -1) {
            q[0].setCoords(c.x, c.y, queryEnvelope.xmax, queryEnvelope.ymax);
            q[0].inflate(dx, dy);
            if (exact || owner.tree.get(q0 + 6) > level) {
              if(!isLine){
                if (q[0].isIntersecting(segmentEnvelope)) {
                  stack.push(q0);
                  path.push((byte) 0);
                }
              }
              else{
                tmp.setCoords(startPoint);
                tmp2.setCoords(endPoint);
                if (q[0].clipLine(tmp, tmp2) > 0) {
                  stack.push(q0);
                  path.push((byte) 0);
                }
              }
            }
          }
          if (q1 != -1) {
            q[1].setCoords(queryEnvelope.xmin, c.y, c.x, queryEnvelope.ymax);
            q[1].inflate(dx, dy);
            if (exact || owner.tree.get(q1 + 6) > level) {
              if(!isLine){
                if (q[1].isIntersecting(segmentEnvelope)) {
                  stack.push(q1);
                  path.push((byte) 1);
                }
              }
              else{
                tmp.setCoords(startPoint);
                tmp2.setCoords(endPoint);
                if (q[1].clipLine(tmp, tmp2) > 0) {
                  stack.push(q1);
                  path.push((byte) 1);
                }
              }
            }
          }
          if (q2 != -1) {
            q[2].setCoords(queryEnvelope.xmin, queryEnvelope.ymin, c.x, c.y);
            q[2].inflate(dx, dy);
            if (exact || owner.tree.get(q2 + 6) > level) {
              if(!isLine){
                if (q[2].isIntersecting(segmentEnvelope)) {
                  stack.push(q2);
                  path.push((byte) 2);
                }
              }
              else{
                tmp.setCoords(startPoint);
                tmp2.setCoords(endPoint);
                if (q[2].clipLine(tmp, tmp2) > 0) {
                  stack.push(q2);
                  path.push((byte) 2);
                }
              }
            }
          }
          if (q3 != -1) {
            q[3].setCoords(c.x, queryEnvelope.ymin, queryEnvelope.xmax, c.y);
            q[3].inflate(dx, dy);
            if (exact || owner.tree.get(q3 + 6) > level) {
              if(!isLine){
                if (q[3].isIntersecting(segmentEnvelope)) {
                  stack.push(q3);
                  path.push((byte) 3);
                }
              }
              else{
                tmp.setCoords(startPoint);
                tmp2.setCoords(endPoint);
                if (q[3].clipLine(tmp, tmp2) > 0) {
                  stack.push(q3);
                  path.push((byte) 3);
                }
              }
            }
          }

          if (stack.size() == 0)
            return -1;

          // If the top is a child just pushed, its padded quadrant becomes queryEnvelope one level
          // deeper.
          int curr = stack.peek();

          if (curr == q0) {
            depth++;
            queryEnvelope.setCoords(q[0]);
          }
          else if (curr == q1) {
            depth++;
            queryEnvelope.setCoords(q[1]);
          }
          else if (curr == q2) {
            depth++;
            queryEnvelope.setCoords(q[2]);
          }
          else if (curr == q3) {
            depth++;
            queryEnvelope.setCoords(q[3]);
          }
          else{
            // Otherwise no child was pushed, and the top is a pending sibling of this node or of
            // an ancestor. The code drops the marker and reads the finished quadrant; while the
            // byte under it is a marker, it climbs one level with setQuadrantEnvelope. The last
            // pair then shifts the envelope across to the sibling.
            path.pop();
            byte out_byte = path.peek();
            path.pop();
            byte in_byte = path.peek();
            while (in_byte == 4) {
              depth--;
              setQuadrantEnvelope(out_byte, queryEnvelope);
              path.pop();
              out_byte = path.peek();
              path.pop();
              in_byte = path.peek();
            }

            shiftEnvelope(in_byte, out_byte, queryEnvelope);
          }

          // Resume with the first entry of the new top node.
          currentIndex = owner.tree.get(stack.peek() + 4);
        }
      }

      // In exact mode the entry is marked with level, so a later call at the same level skips it.
      int index = owner.indexes.get(currentIndex+0);
      if(exact){
        visited.set(currentIndex/3, level);
      }
      return index;
    }
    
    /**
     * Unlinks the entry last returned from the list of the node on top of the stack, which owns
     * it; only exact cursors may remove, since visited is written.
     */
    void removeCurrent(){
      if(!exact || currentIndex == -1){
        throw new GeometryException("invalid call");
      }

      int head = owner.tree.get(stack.peek() + 4);
      int tail = owner.tree.get(stack.peek() + 5);
      int previous = owner.indexes.get(currentIndex + 1);
      int next = owner.indexes.get(currentIndex + 2);
      // Removing the first entry promotes its successor, and an entry that was both first and last
      // leaves the list empty.
      if(head == currentIndex){
        if(next != -1){
          owner.indexes.set(next+1, -1);
        }
        owner.tree.set(stack.peek() + 4, next);
        if(head == tail){
          owner.tree.set(stack.peek() + 5, -1);
        }
      }
      else if(tail == currentIndex){
        if(previous != -1){
          owner.indexes.set(previous+2, -1);
        }
        owner.tree.set(stack.peek() + 5, previous);
      }
      else{
        // A middle entry is bridged by linking its neighbours to each other.
        if(next != -1){
          owner.indexes.set(next+1, previous);
        }
        owner.indexes.set(previous+2, next);
      }
      
      // The next index to traverse after deletion.
      savedIndex = next;
      
      // Delete the index item.
      owner.indexes.set(currentIndex+1, -1);
      owner.indexes.set(currentIndex+2, -1);
      if(freeList == null){
        freeList = new NodePool(0);
      }
      // The slot's value and envelope stay in place; the slot waits on freeList until insertRegion
      // reuses it, and its visited mark is cleared.
      freeList.push(currentIndex);
      visited.set(currentIndex/3, -1);
    }
    
    /**
     * Inserts an entry at or below the node on top of the stack, with queryEnvelope as that node's
     * envelope and depth as its level, so the envelope must lie inside queryEnvelope. The
     * parameters segmentEnvelope and level hide the fields; the new entry is marked with the given
     * level, so a pass at that level skips it.
     */
    void insertRegion(int index, Envelope2D segmentEnvelope, int level){
      if(!queryEnvelope.contains(segmentEnvelope)){
        throw new GeometryException("invalid call");
      }
      if(freeList != null && freeList.size() > 0){
        int freeIndex = freeList.peek();
        freeList.pop();
        owner.insertEnvelope(index, segmentEnvelope, depth, queryEnvelope, stack.peek(), freeIndex);
        visited.set(freeIndex/3, level);
      }
      else{
        owner.insertEnvelope(index, segmentEnvelope, depth, queryEnvelope, stack.peek(), -1);
        // A fresh slot gets entry number indexes.size()/3 - 1, so appending keeps visited at one
        // slot per entry as long as every insert comes through here.
        visited.push(level);
      }
    }
  }

  // Iterator through all entries with intersecting envelopes.
  static class EnvelopeCursor {
    /**
     * Envelope of the node on top of the stack, rebuilt from the same path bytes as in
     * SegmentCursor.
     */
    Envelope2D extent;
    NodePool stack;
    ByteStack path;
    int currentIndex;
    int savedIndex;
    byte depth;
    QuadTreeSearch owner;


    EnvelopeCursor(QuadTreeSearch owner) {
      this.owner = owner;
      currentIndex = -2;
      savedIndex = -2;
      stack = new NodePool(0);
      path = new ByteStack(0);
      depth = 0;
      extent = new Envelope2D();
      extent.setCoords(this.owner.extent);
      stack.push(0);
      path.push((byte) 0);
    }
    
    void reset(){
      currentIndex = -2;
      savedIndex = -2;
      stack.clear(0);
      path.clear(0);
      depth = 0;
      extent.setCoords(this.owner.extent);
      stack.push(0);
      path.push((byte) 0);
    }

    /**
     * Returns the value of the next entry in depth-first order, with no envelope test, or -1 at
     * the end. Unlike SegmentCursor, a node stays on the stack under its pushed children and is
     * popped only when the walk climbs back past its marker.
     */
    int nextCandidate() {
      if (stack.size() == 0)
        return -1;

      if (savedIndex == -2) {
        if (currentIndex == -2)
          currentIndex = owner.tree.get(4);
        else
          currentIndex = owner.indexes.get(currentIndex+2);
      }
      else {
        currentIndex = savedIndex;
        savedIndex = -2;
      }

      Point2D c = new Point2D();
      Envelope2D q[] = new Envelope2D[4];
      q[0] = new Envelope2D();
      q[1] = new Envelope2D();
      q[2] = new Envelope2D();
      q[3] = new Envelope2D();
      // Loops until a node with a non-empty list is on top; the quadrant envelopes are computed
      // only to keep extent in step with the top node.
      while (currentIndex == -1) {
        int quad_ind = stack.peek();
        int q0 = owner.tree.get(quad_ind + 0);
        int q1 = owner.tree.get(quad_ind + 1);
        int q2 = owner.tree.get(quad_ind + 2);
        int q3 = owner.tree.get(quad_ind + 3);

        extent.queryCenter(c);
        double dx = extent.getWidth() * (1.0 / 8.0);
        double dy = extent.getHeight() * (1.0 / 8.0);

        path.push((byte) 4);

        if (q0 != -1) {
          q[0].setCoords(c.x, c.y, extent.xmax, extent.ymax);
          q[0].inflate(dx, dy);
          stack.push(q0);
          path.push((byte) 0);
        }
        if (q1 != -1) {
          q[1].setCoords(extent.xmin, c.y, c.x, extent.ymax);
          q[1].inflate(dx, dy);
          stack.push(q1);
          path.push((byte) 1);
        }
        if (q2 != -1) {
          q[2].setCoords(extent.xmin, extent.ymin, c.x, c.y);
          q[2].inflate(dx, dy);
          stack.push(q2);
          path.push((byte) 2);
        }
        if (q3 != -1) {
          q[3].setCoords(c.x, extent.ymin, extent.xmax, c.y);
          q[3].inflate(dx, dy);
          stack.push(q3);
          path.push((byte) 3);
        }

        int curr = stack.peek();

        if (curr == q0) {
          depth++;
          extent.setCoords(q[0]);
        }
        else if (curr == q1) {
          depth++;
          extent.setCoords(q[1]);
        }
        else if (curr == q2) {
          depth++;
          extent.setCoords(q[2]);
        }
        else if (curr == q3) {
          depth++;
          extent.setCoords(q[3]);
        }
        else{
          // No child was pushed, so the finished node is popped; each marker met while climbing
          // pops one more ancestor whose children are all done.
          stack.pop();
          if (stack.size() == 0)
            return -1;

          path.pop();
          byte out_byte = path.peek();
          path.pop();
          byte in_byte = path.peek();
          while (in_byte == 4) {
            stack.pop();
            if (stack.size() == 0)
              return -1;
            depth--;
            QuadTreeSearch.SegmentCursor.setQuadrantEnvelope(out_byte, extent);
            path.pop();
            out_byte = path.peek();
            path.pop();
            in_byte = path.peek();
          }

          QuadTreeSearch.SegmentCursor.shiftEnvelope(in_byte, out_byte, extent);
        }

        currentIndex = owner.tree.get(stack.peek() + 4);
      }

      return owner.indexes.get(currentIndex+0);
    }
    
    /**
     * Unlinks entries the same way as SegmentCursor.removeCurrent, but the freed slot goes to the
     * owner's segmentCursor free list and visited pool, so that cursor must already exist in exact
     * mode.
     */
    void removeCurrent(){
      if(currentIndex == -1){
        throw new GeometryException("invalid call");
      }

      int head = owner.tree.get(stack.peek() + 4);
      int tail = owner.tree.get(stack.peek() + 5);
      int previous = owner.indexes.get(currentIndex + 1);
      int next = owner.indexes.get(currentIndex + 2);
      if(head == currentIndex){
        if(next != -1){
          owner.indexes.set(next+1, -1);
        }
        owner.tree.set(stack.peek() + 4, next);
        if(head == tail){
          owner.tree.set(stack.peek() + 5, -1);
        }
      }
      else if(tail == currentIndex){
        if(previous != -1){
          owner.indexes.set(previous+2, -1);
        }
        owner.tree.set(stack.peek() + 5, previous);
      }
      else{
        if(next != -1){
          owner.indexes.set(next+1, previous);
        }
        owner.indexes.set(previous+2, next);
      }
      
      // The next index to traverse after deletion.
      savedIndex = next;
      
      // Delete the index item.
      owner.indexes.set(currentIndex+1, -1);
      owner.indexes.set(currentIndex+2, -1);
      if(owner.segmentCursor.freeList == null){
        owner.segmentCursor.freeList = new NodePool(0);
      }
      owner.segmentCursor.freeList.push(currentIndex);
      owner.segmentCursor.visited.set(currentIndex/3, -1);
    }
  }
}
