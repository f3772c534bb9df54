/*
 * Organises items into a tree of lists indexed by extent, so the items that overlap a query extent
 * can be found quickly. Each Group.ForRegion is a root whose extent starts as its region's
 * boundary. Each source added to it becomes a ForReadonly node, which goes into the first existing
 * child that encloses it or is appended directly. appendChild links each node, widens the parent's
 * extent and updates the root's counters for depth, sources and items. matching walks the tree
 * depth first without recursion, pruning disjunct subtrees and filtering items through
 * canBeReturned of the node that holds them.
 */
package de.elbelio.tourenplaner.common.map;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
Container of {@code Extent.Contributor}s whose child containers are nested by their extents.
A {@code Group} holds one root container per region of a {@code RegionMap}.
*/
public abstract class BoundingContainer<X extends Extent.Contributor> {
	private static final Logger LOG = LoggerFactory.getLogger(BoundingContainer.class);
	/**
	 * For ForReadonly nodes these items have already passed the region's allowed filter; the
	 * root's own items are filtered only during iteration.
	 */
	final List<X> items;
	final List<Group.ForRegion<X>.ForReadonly> children;
	final Extent extent = new Extent();
	final String name;
	/**
	 * Set by appendChild; a root keeps a null parent and depth 0.
	 */
	protected BoundingContainer<X> parent = null;
	protected int depth = 0;

	/**
	 * The region root that owns this node; it supplies the extract function and holds the
	 * counters.
	 */
	abstract Group.ForRegion<X> root();
	/**Whether the given item may be returned while iterating.*/
	protected abstract boolean canBeReturned(X item);

	protected BoundingContainer(List<X> items, String name, List<Group.ForRegion<X>.ForReadonly> children) {
		this.items = items;
		this.name = name;
		this.children = children;
	}

	/**
	 * Builds a node from the splitter's map and adds each sub-splitter beneath it, recursively.
	 * The node is appended directly, without trying to nest it, and only when it ended up with
	 * items or children.
	 */
	public void addSplitter(MapSplitter splitter) {
		Map source = splitter.buildSerializableMap();
		Group.ForRegion<X> root = root();
		// For example, a root named "mapA" and key "n" give "mapA:split:n".
		source.nickname = root.name+":split:"+ splitter.key;//distinct new source names
		Group.ForRegion<X>.ForReadonly toAdd = root.new  ForReadonly(splitter.key, root.extract.apply(source));
		// Set before the sub-splitters are added so their depths come out one deeper; appendChild
		// sets the same value again.
		toAdd.depth = this.depth +1;
		for (MapSplitter subSplitter : splitter.children) {
			toAdd.addSplitter(subSplitter);
		}
		if (toAdd.items.size()>0 || toAdd.children.size() > 0) {
			extent.include(toAdd.extent);
			appendChild(toAdd);
		}
	}

	/**
	 * Widens only this node's extent, not its ancestors'. Nesting is used only when a child
	 * already encloses the new extent, so the ancestors stay enclosing.
	 */
	protected void appendChild(Group.ForRegion<X>.ForReadonly toAdd) {
		BoundingContainer<X> parent = this;
		parent.children.add(toAdd);
		parent.extent.include(toAdd.extent);
		toAdd.depth = parent.depth + 1;
		Group.ForRegion<X> root = root();
		// deepest sizes the resume stack of each matching iterator, so nodes appended while an
		// iterator is in use can be deeper than its stack allows.
		root.deepest = Math.max(root.deepest, toAdd.depth);
		toAdd.parent = this;
		root.totalSources++;
		root.totalItems+= toAdd.items.size();
	}

	@Override
	public String toString() { return "[" +this.depth +":"+this.name+":" +"["+this.items.size()+"]]";	}

	/**
	 * Indents two spaces per depth level and prints the item count; only a depth-0 node prints its
	 * name.
	 */
	public void describe(StringBuilder sb) {
		for (int i=0;i<depth; i++) sb.append("  ");
		if (this.depth ==0) sb.append(this.name);
		sb.append(": ").append(this.items.size());
		for (Group.ForRegion<X>.ForReadonly c:this.children) {
			sb.append("\n");
			c.describe(sb);
		}
	}

	/**
	 * Hands the node to the first child whose extent contains both its lower-left and upper-right
	 * corners; that child's add repeats the test further down. Returns false when no child
	 * encloses it.
	 */
	protected boolean tryToNestInChildren(Group.ForRegion<X>.ForReadonly toAdd) {
		Extent addExtent = toAdd.extent;
		for (Group.ForRegion<X>.ForReadonly child : this.children) {
			// A child with an invalid extent makes this return true without adding anything, so
			// the new node is dropped.
			if (!child.extent.isValid()) return true;
			if (child.extent.contains(addExtent.getLl())) {
				if (child.extent.contains(addExtent.getUr())) {
					child.add(toAdd);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Depth-first traversal of the nested containers, skipping children whose extent is disjunct
	 * from the given extent and returning the items that lie at least partially inside it.*/
	public Iterable<X> matching(Extent allowedExtent) {
		// Each call to iterator() starts a fresh walk from this container.
		return () -> new Iterator<X>() {
			// Indexed by depth, so it needs deepest + 1 slots for depths 0 through deepest.
			int[] nextChildStack = new int[root().deepest +1];//resume index of the next child per depth
			BoundingContainer<X> current = BoundingContainer.this;
			int nextItem = 0;
			int nextChild = 0;

			X peek;
			// peekTaken true means no item is waiting: hasNext finds and caches the next item and
			// next hands it out. Calling next twice without hasNext returns the same item again.
			boolean peekTaken = true;
			boolean nomore = false;

			@Override public boolean hasNext() {
				if (!peekTaken) return true;
				if (nomore) return false;
				victory : while (!nomore) {
					// Descends into the first remaining child that is not disjunct from the query
					// and repeats the step there, so a node's items are scanned only after all its
					// children are done.
					userspace : while (this.nextChild < current.children.size()) {
						Group.ForRegion<X>.ForReadonly deeper = current.children.get(this.nextChild++);
						if (deeper.extent.isDisjunct(allowedExtent)) continue userspace;
						// Stores where to resume in the parent once the subtree is finished.
						nextChildStack[current.depth] = this.nextChild;
						current = deeper;
						nextItem = 0;
						nextChild =0;
					}
					// Resumes at nextItem, so an item found on an earlier call is not returned
					// twice.
					for (;this.nextItem<current.items.size(); ) {
						X candidate = current.items.get(this.nextItem++);
						if (!current.canBeReturned(candidate)) continue;
						if (candidate.atLeastPartiallyInExtent(allowedExtent)) {
							peek = candidate;
							peekTaken = false;
							return true;
						}
					}
					// The walk ends once a depth-0 node has no children or items left.
					if (current.depth <=0) {//back at the top level
						nomore = true;
						break victory;
					}
					// When climbing back to depth 0, the walk returns to the container it started
					// from rather than to the child's real parent. For an ImmutableSubset, whose
					// children belong to the ForRegion, this avoids scanning the region's own
					// items.
					current = current.parent.depth == 0 && BoundingContainer.this.depth == 0 ? BoundingContainer.this : current.parent;
					// Restores the resume index stored for that depth, and item scanning starts
					// again from zero.
					this.nextChild = nextChildStack[current.depth];
					this.nextItem = 0;
				}
				return false;
			}

			@Override public X next() {
				peekTaken =true;
				return peek;
			}
		};
	}

	/**
	 * Holds the region trees built over one RegionMap; each ForRegion adds itself to members in
	 * its constructor, so iteration follows creation order.
	 */
	public static class Group implements Iterable<Group.ForRegion<?>> {
		private final RegionMap map;
		private final java.util.List<ForRegion<?>> members = new ArrayList<>();

		public Group(RegionMap map) {
			this.map = map;
		}

		@Override
		public Iterator<ForRegion<?>> iterator() {
			return this.members.iterator();
		}


		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			for (ForRegion<?> l: this) {
				sb.append("\n");
				l.describe(sb);
			}
			sb.append("]\n");
			return sb.toString();
		}

		/**
		 * Root of one region's tree. Its own items are the given list unfiltered and are checked
		 * against allowed during iteration, while added sources are filtered when they are built.
		 */
		public class ForRegion<X extends Extent.Contributor> extends BoundingContainer<X> {

			/**
			 * Items in child sources that iteration skips.
			 */
			final Set<X> hidden;
			private final Function<Map, List<X>> extract;
			final Predicate<X> allowed;
			/**
			 * Both counters grow on every appendChild at any depth, because appendChild reaches
			 * the root through root().
			 */
			int totalSources = 0;
			int totalItems = 0;
			private int deepest = 0;
			/**View over this region's children without own items.*/
			public final BoundingContainer<X> immutablePart;

			/**Adds the items extracted from the given map as a new source; sources without items are skipped.
			 * */
			public void add(Map source) {
				// The ForReadonly constructor applies allowed, so a source whose items are all
				// filtered out is skipped here.
				ForReadonly toAdd = new ForReadonly(source.nickname, extract.apply(source));
				if (toAdd.items.isEmpty()) return;//skip null-content
				this.add(toAdd);
			}

			ForRegion(String sourceName,  List<X> addeds, Set<X> hidden, Function<Map, List<X>> extract, Predicate<X> allowed) {
				// The name is the map's nickname followed by the source name.
				super(addeds, Group.this.map.nickname+ sourceName, new ArrayList<>());
				this.hidden = hidden;
				this.extract = extract;
				this.allowed = allowed;
				// The root's own items do not widen this extent; only the region boundary sets it.
				this.extent.include(Group.this.map.getRegion().getBoundary().getExtent());
				Group.this.members.add(this);
				// Created after the extent is set, so the view copies the region extent; it shares
				// the children list, so sources added later appear in it as well.
				immutablePart = new ImmutableSubset(Group.this.map.nickname+ sourceName);
			}

			@Override ForRegion<X> root() { return this; }
			@Override protected boolean canBeReturned(X candidate) { return allowed.test(candidate); }

			/**
			 * Steps in order: drop a source whose extent is invalid, try to nest it in a child,
			 * drop it if it is disjunct from the region, and warn item by item if it sticks out. A
			 * source that is only partly inside is still appended, which widens the root extent
			 * beyond the region.
			 */
			public void add(ForReadonly toAdd) {
				if (!toAdd.extent.isValid()) return;//skip null-content
				if (tryToNestInChildren(toAdd)) return;
				Extent addExtent = toAdd.extent;
				if (this.extent.isDisjunct(addExtent)) {
					LOG.warn("completely out of region bounds map content! {} in {}",toAdd.name, this.name); return;}
				if (!this.extent.contains(addExtent.getLl()) || !this.extent.contains(addExtent.getUr())) {
					LOG.warn("partially out of region bounds map content! {} in {}",toAdd.name, this.name);
					for (X it : toAdd.items) {
						if (!it.completelyInExtent(this.extent)) {
							LOG.warn("                               map content! {} in {} : {}",toAdd.name, this.name, it);
						}
					}
				}
				appendChild (toAdd);
			}

				/**
				 * One source's items, filtered by allowed; its extent is the union of its items'
				 * extents.
				 */
				class ForReadonly extends BoundingContainer<X> {
					ForReadonly(String sourceName,  List<X> items) {
						super( ForRegion.this.filtered(items), sourceName, new ArrayList<>());
						for (X item : this.items) { item.includeIn(this.extent); }
					}

					@Override ForRegion<X> root() { return ForRegion.this; }

					/**
					 * Unlike the region's add, this checks neither validity nor region bounds.
					 */
					public void add(ForReadonly toAdd) {
						if (tryToNestInChildren(toAdd)) return;
						appendChild (toAdd);
					}

					@Override
					protected boolean canBeReturned(X item) {
						return !ForRegion.this.hidden.contains(item);
					}
			}

			private List<X> filtered(List<X> unfiltered) {
				List<X> collected = unfiltered.stream().filter(this.allowed).collect(Collectors.toList());
				// Returns the original list when nothing was removed. For example, five items that
				// all pass return the same list instance, not a copy.
				if (collected.size()==unfiltered.size()) return unfiltered;
				else return collected;
			}

			/**Shares the children of its region and returns every item.*/
			public class ImmutableSubset extends BoundingContainer<X> {
				protected ImmutableSubset(String name) {
					// Shares the region's children list and copies the region extent as it stands
					// at construction.
					super(ImmutableList.of(), "immutablesubset:"+ForRegion.this.name, ForRegion.this.children);
					super.extent.include(ForRegion.this.extent);

				}

				@Override ForRegion<X> root() { return ForRegion.this; }

				@Override
				protected boolean canBeReturned(X item) { return true; }
			}
		}
	}
}
