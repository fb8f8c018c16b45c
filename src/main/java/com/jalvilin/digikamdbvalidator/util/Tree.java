package com.jalvilin.digikamdbvalidator.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A tree of values: a head and the subtrees below it.
 */
public class Tree<T> {

	private T					head;
	private Collection<Tree<T>>	subTrees	= new ArrayList<Tree<T>>();

	/**
	 * @param head value at the top of this tree
	 */
	public Tree(T head) {
		this.head = head;
	}

	/**
	 * @return value at the top of this tree
	 */
	public T getHead() {
		return head;
	}

	/**
	 * Adds leaf as a new subtree under the node whose head is parent, wherever it stands.
	 */
	public void addLeaf(T parent, T leaf) {
		// getTree returns null for an unknown parent, so adding under a head not in the tree
		// throws NullPointerException.
		getTree(parent).subTrees.add(new Tree<T>(leaf));
	}

	/**
	 * @return the node whose head is head, this tree included, or null where none has it
	 */
	public Tree<T> getTree(T head) {
		// Depth-first search: when several nodes share a head, the first one met wins. A null head
		// here throws.
		if(this.head.equals(head)) {
			return this;
		}
		for(Tree<T> subTree : subTrees) {
			Tree<T> t = subTree.getTree(head);
			if(t!=null) {
				return t;
			}
		}
		return null;
	}

	/**
	 * @return the direct subtrees of this tree
	 */
	public Collection<Tree<T>> getSubTrees() {
		return subTrees;
	}

	/**
	 * @return the heads of every node below this one, at any depth
	 */
	public Collection<T> getAllChildren() {
		Collection<T> children = new ArrayList<T>();
		for(Tree<T> subTree : subTrees) {
			children.add(subTree.head);
			// Pre-order: each child comes before its own descendants, so {1:{2:{3}}} gives [2, 3].
			children.addAll(subTree.getAllChildren());
		}
		return children;
	}
}
