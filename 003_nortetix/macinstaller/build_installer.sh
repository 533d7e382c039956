#!/bin/sh
# Builds the macOS install and uninstall packages after BuildInstaller has filled in
# product_install/ and product_uninstall/. Run by BuildInstaller from the folder that holds them
# and "Installer data/" (the installer jar and the war); the argument is the fully qualified name.
# pkgbuild and productbuild come with macOS only.
set -e
id="$1"
for tool in pkgbuild productbuild; do
	command -v "$tool" >/dev/null 2>&1 || { echo "$tool not found: the installer packages can only be built on macOS" >&2; exit 1; }
done
mkdir -p build
pkgbuild --root "Installer data" --install-location "/Library/Application Support/$id" \
	--scripts product_install/scripts --identifier "$id.install.pkg" build/install.pkg
pkgbuild --nopayload --scripts product_uninstall/scripts --identifier "$id.uninstall.pkg" build/uninstall.pkg
productbuild --distribution product_install/distribution.xml --resources product_install/resources \
	--package-path build build/Install.pkg
productbuild --distribution product_uninstall/distribution.xml --resources product_uninstall/resources \
	--package-path build build/Uninstall.pkg
