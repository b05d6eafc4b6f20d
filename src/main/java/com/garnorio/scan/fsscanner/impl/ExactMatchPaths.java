/*
 * Four stateless predicates that test where a scanned entry sits, judged from its own scheme and
 * name and the names of the entries that contain it. Each predicate is an enum constant, so every
 * call to the matching static factory returns the same shared instance. Names are compared exactly
 * or by suffix or prefix, and case-sensitively. Only the scheme checks for "ar", "tar" and "rpm"
 * ignore case.
 */
package com.garnorio.scan.fsscanner.impl;

import com.garnorio.common.value.HID;
import com.google.common.base.CharMatcher;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;

public final class ExactMatchPaths {
	/**
	 * Compared with Set.contains, so a differently cased name such as "DATA.TAR" is not accepted.
	 */
	private static final Set<String> DEBIAN_PACKAGE_PAYLOAD_NAMES = ImmutableSet.of(
			"data.tar",
			"data.tar.gz",
			"data.tar.bz2",
			"data.tar.lzma",
			"data.tar.xz"
			);
	/**
	 * Names rejected by ALPINE_PACKAGE_CONTENTS so that only the other tar entries of a ".apk"
	 * count. Names starting with ".SIGN." are rejected separately by prefix.
	 */
	private static final Set<String> ALPINE_CONTROL_PACKAGE_NAMES = ImmutableSet.of(
			".PKGINFO",
			".pre-install",
			".pre-upgrade",
			".pre-deinstall",
			".post-install",
			".post-upgrade",
			".post-deinstall"
			);
	/**
	 * Both letter cases are accepted, so a 64-character id in upper or lower case passes.
	 */
	private static final CharMatcher HEX_DIGIT = CharMatcher.inRange('0', '9').
			or(CharMatcher.inRange('a', 'f')).
			or(CharMatcher.inRange('A', 'F'));

	private ExactMatchPaths() {
	}

	private static enum HidPredicate implements Predicate<HID> {
		DEBIAN_PACKAGE_CONTENTS {
			@Override
			public boolean apply(@Nonnull HID hid) {
				if (hid.hasContainer()) {
					HID data = hid.getContainer();
					// data.hasContainer() is tested first so that data.getContainer() below is
					// only reached when a third level exists. Example: pkg.deb, then ar entry
					// data.tar.xz, then usr/bin/x matches. An entry directly inside pkg.deb does
					// not.
					if (data.hasContainer() && data.getScheme().equalsIgnoreCase("ar")
							&& DEBIAN_PACKAGE_PAYLOAD_NAMES.contains(data.getName())) {
						return data.getContainer().getName().endsWith(".deb");
					}
				}
				return false;
			}
		},

		ALPINE_PACKAGE_CONTENTS {
			@Override
			public boolean apply(@Nonnull HID hid) {
				// Only the scheme test ignores case. The ".apk" suffix must match exactly.
				if (hid.getScheme().equalsIgnoreCase("tar") && hid.hasContainer()
						&& hid.getContainer().getName().endsWith(".apk")) {
					String name = hid.getName();
					return !ALPINE_CONTROL_PACKAGE_NAMES.contains(name)
							&& !hid.getName().startsWith(".SIGN.");
				} else {
					return false;
				}
			}
		},

		DOCKER_LAYER_CONTENTS {
			/**
			 * Matches entries inside a "layer.tar" whose parent directory is
			 * named by a 64 character hexadecimal layer id.
			 */
			@Override
			public boolean apply(@Nonnull HID hid) {
				if (hid.hasContainer()) {
					HID layer = hid.getContainer();
					if (layer.getName().equals("layer.tar")) {
						HID layerId = layer.getParent();
						// The length test runs first, so matchesAllOf only scans names of the
						// right length. An empty name fails here.
						if (layerId.getName().length() == 64
								&& HEX_DIGIT.matchesAllOf(layerId.getName())) {
							return true;
						}
					}
				}
				return false;
			}
		},

		RPM_CONTENTS {
			@Override
			public boolean apply(@Nonnull HID hid) {
				// Looks at the entry's own scheme only, with no check on its containers.
				return hid.getScheme().equalsIgnoreCase("rpm");
			}

		}
	}

	public static Predicate<HID> isDebianPackageContents() {
		return HidPredicate.DEBIAN_PACKAGE_CONTENTS;
	}

	public static Predicate<HID> isAlpinePackageContents() {
		return HidPredicate.ALPINE_PACKAGE_CONTENTS;
	}

	public static Predicate<HID> isDockerLayerContents() {
		return HidPredicate.DOCKER_LAYER_CONTENTS;
	}

	public static Predicate<HID> isRpmContents() {
		return HidPredicate.RPM_CONTENTS;
	}
}
