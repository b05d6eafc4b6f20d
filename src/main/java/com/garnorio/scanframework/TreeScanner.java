package com.garnorio.scanframework;

import com.garnorio.common.value.HID;
import com.garnorio.rxfiles.rx.RxUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;

/**
 * Scanner to produce a tree of assets, assigning an identifier to each asset and a parent identifier to each
 * non-root asset.
 */
public class TreeScanner<I> extends Scanner {

  private final Asset.Key<I> IDENTIFIER_KEY = new Asset.Key<I>("IDENTIFIER_KEY") {};

  private final Asset.Key<I> PARENT_IDENTIFIER_KEY = new Asset.Key<I>("PARENT_IDENTIFIER_KEY") {};

  private final Asset.Key<Boolean> IS_MISSING_PARENT = new Asset.Key<Boolean>("IS_MISSING_PARENT") {};

  private final Asset.Key<AtomicBoolean> HAS_CHILDREN = new Asset.Key<AtomicBoolean>("HAS_CHILDREN") {};

  /**
   * Sorting by HID pre-order puts each parent before its children, which keeps the output order
   * deterministic.
   */
  private final Comparator<Asset> ASSET_PRE_ORDER = Comparator.comparing(a -> a.get(StandardAssetAttributes.HID),
      HID.preOrder());

  private final Func1<Asset, HID> TO_HID = new Func1<Asset, HID>() {
    @Override
    public HID call(Asset asset) {
      return asset.get(StandardAssetAttributes.HID);
    }
  };

  private final AssetAttributeHandler<AtomicBoolean> HAS_CHILDREN_HANDLER = new AssetAttributeHandler<AtomicBoolean>(HAS_CHILDREN) {

    @Override
    protected AtomicBoolean apply(Resource resource) {
      return new AtomicBoolean();
    }
  };

  /**
   * A fresh identifier cache per subscription, so each HID gets exactly one identifier within one
   * scan and is cleared when the scan ends.
   */
  private final Func0<LoadingCache<HID, I>> CACHE_FACTORY = new Func0<LoadingCache<HID, I>>() {
    @Override
    public LoadingCache<HID, I> call() {
      return CacheBuilder.newBuilder().build(new CacheLoader<HID, I>() {
        @Override
        public I load(HID key) {
          return identifierFactory.call();
        }
      });
    }
  };

  private final Action1<LoadingCache<HID, I>> CACHE_INVALIDATOR = new Action1<LoadingCache<HID, I>>() {
    @Override
    public void call(LoadingCache<HID, I> identifierCache) {
      identifierCache.invalidateAll();
    }
  };

  private final Func0<I> identifierFactory;

  private final Set<HID> roots;

  private volatile Observable.Transformer<Asset, Asset> transformer = RxUtils.noop();

  TreeScanner(Configuration config, Func0<I> identifierFactory, Set<HID> roots) {
    super(config);
    this.identifierFactory = Preconditions.checkNotNull(identifierFactory);
    this.roots = Preconditions.checkNotNull(roots);
    // These attributes are required to build the tree and to decide directory status, so they are
    // always requested whatever the caller configured.
    config.addStandardAssetAttribute(StandardAssetAttributes.HID);
    config.addStandardAssetAttribute(StandardAssetAttributes.IS_ARCHIVE);
    config.addStandardAssetAttribute(StandardAssetAttributes.IS_DIRECTORY);
    config.addAssetAttributeHandler(HAS_CHILDREN_HANDLER);
  }

  public static <I> TreeScanner<I> create(Func0<I> identifierFactory) {
    return new TreeScanner<>(new Configuration(), identifierFactory, new CopyOnWriteArraySet<HID>());
  }

  /**
   * Create a tree for the given roots in the identified hierarchy.
   * 
   * @param identifierFactory
   *          The factory producing asset identifiers
   * @param roots
   *          The root HIDs for the tree
   * @return The tree scanner
   */
  public static <I> TreeScanner<I> create(Func0<I> identifierFactory, Observable<HID> roots) {
    return new TreeScanner<>(
        new Configuration(),
        identifierFactory,
        ImmutableSet.copyOf(roots.toBlocking().toIterable()));
  }

  /**
   * Create a tree using {@link Long identifiers} for the given roots in the file system
   * 
   * @param identifiers
   * @param roots
   * @return The tree scanner
   */
  public static TreeScanner<Long> create(final AtomicLong identifiers, Observable<Path> roots) {
    return create(
        new Func0<Long>() {
          @Override
          public Long call() {
            return identifiers.getAndIncrement();
          }
        },
        roots.map(new Func1<Path, HID>() {
          @Override
          public HID call(Path path) {
            return HID.from(path);
          }
        }));
  }

  /**
   * Post-process the result of the scan, prior to generating identifiers.
   * 
   */
  public TreeScanner<I> with(Observable.Transformer<Asset, Asset> transformer) {
    this.transformer = Preconditions.checkNotNull(transformer);
    return this;
  }

  public final Set<HID> getRoots() {
    return roots;
  }

  /**
   * Get the {@link Asset asset's} identifier.
   * 
   * @param asset
   *          The asset
   * @return The asset identifier or {@code null} if none
   */
  @Nullable
  public I getIdentifier(Asset asset) {
    return asset.get(IDENTIFIER_KEY);
  }

  /**
   * Get the parent's identifier for the given {@link Asset asset}.
   * 
   * @param asset
   *          The asset
   * @return The parent identifier or {@code null} if none
   */
  @Nullable
  public I getParentIdentifier(Asset asset) {
    return asset.get(PARENT_IDENTIFIER_KEY);
  }

  /**
   * {@code true} if the given asset was not produced by the scan but was added only to complete the tree, because an
   * asset's parent was missing from the scanned assets.
   * 
   * @param asset
   *          The asset to check
   * @return {@code true} if the asset was added only to complete the tree
   */
  public boolean isTreeOnly(Asset asset) {
    return asset.check(IS_MISSING_PARENT);
  }

  @VisibleForTesting
  protected boolean hasChildren(Asset asset) {
    AtomicBoolean value = asset.get(HAS_CHILDREN);
    return (value != null) && value.get();
  }

  @Override
  public Observable<Asset> call(Observable<Resource> resources) {
    final Observable<Asset> assets = super.call(resources).compose(transformer);
    return Observable.using(CACHE_FACTORY, new Func1<LoadingCache<HID, I>, Observable<Asset>>() {
      @Override
      public Observable<Asset> call(final LoadingCache<HID, I> identifiers) {
        // The whole scan is collected into a map by HID before any tree work, so assets with the
        // same HID collapse into one entry.
        return assets.toMap(TO_HID).single()
            .flatMap(new Func1<Map<HID, Asset>, Observable<Asset>>() {
              @Override
              public Observable<Asset> call(Map<HID, Asset> assets) {
                // Produce an ordered sequence to ensure order is deterministic
                SortedSet<Asset> result = new TreeSet<>(ASSET_PRE_ORDER);
                AtomicBoolean hasChildren;
                boolean wasRoot;
                for (Asset asset : assets.values()) {
                  result.add(asset);
                  final HID hid = asset.get(StandardAssetAttributes.HID);
                  // Roots get no parent, so only non-root assets walk upward.
                  if (!roots.contains(hid)) {
                    wasRoot = hid.isRoot();
                    // Walks up until a scanned ancestor is found, adding a placeholder for each
                    // missing level and stopping at a configured root. A placeholder directly
                    // above a hierarchy root is marked as an archive, otherwise as a directory;
                    // e.g. for a/b/c with only c scanned, b and a are added.
                    for (HID h = hid.getParent(); h != null; h = h.getParent()) {
                      if (assets.containsKey(h)) {
                        // Record that we're a child of some parent and then stop traversing
                        hasChildren = assets.get(h).<AtomicBoolean> get(HAS_CHILDREN);
                        hasChildren.set(true);
                        break;
                      }

                      // The sorted set drops duplicates under pre-order comparison, so
                      // placeholders shared by siblings are added once.
                      result.add(newMissingParentAsset(h, wasRoot));
                      if (roots.contains(h)) {
                        break;
                      }
                      wasRoot = h.isRoot();
                    }
                  }
                }
                return Observable.from(result);
              }
            }).map(new Func1<Asset, Asset>() {
              @Override
              public Asset call(Asset asset) {
                return newIdentifiedAsset(asset, identifiers);
              }
            });
      }
    }, CACHE_INVALIDATOR);
  }

  private Asset newMissingParentAsset(HID hid, boolean wasRoot) {
    return Asset.from(ImmutableSet.<AssetAttribute> builder()
        .add(AssetAttribute.of(StandardAssetAttributes.HID, hid))
        .add(AssetAttribute.of(StandardAssetAttributes.IS_ARCHIVE, wasRoot))
        .add(AssetAttribute.of(StandardAssetAttributes.IS_DIRECTORY, !wasRoot))
        .add(AssetAttribute.of(IS_MISSING_PARENT, true))
        .add(AssetAttribute.of(HAS_CHILDREN, new AtomicBoolean(true)))
        .build());
  }

  private Asset newIdentifiedAsset(Asset asset, LoadingCache<HID, I> identifiers) {
    final HID hid = asset.get(StandardAssetAttributes.HID);
    final HID parentHid = roots.contains(hid) ? null : hid.getParent();
    final ImmutableSet.Builder<AssetAttribute> attributes = ImmutableSet.builder();
    attributes.add(AssetAttribute.of(StandardAssetAttributes.IS_DIRECTORY, isDirectory(asset)));
    if (parentHid != null) {
      // The parent's identifier comes from the same cache, so it matches the identifier given to
      // the parent asset itself.
      attributes.add(AssetAttribute.of(PARENT_IDENTIFIER_KEY, identifiers.getUnchecked(parentHid)));
    }
    if (hid != null) {
      attributes.add(AssetAttribute.of(IDENTIFIER_KEY, identifiers.getUnchecked(hid)));
    }
    return asset.with(attributes.build());
  }

  /**
   * An explicit directory flag wins; archives are never directories; otherwise any asset that got
   * a child during tree building counts as one.
   */
  private boolean isDirectory(Asset asset) {
    if (asset.check(StandardAssetAttributes.IS_DIRECTORY)) {
      return true;
    } else if (asset.check(StandardAssetAttributes.IS_ARCHIVE)) {
      return false;
    }
    return hasChildren(asset);
  }

}
