# Run by pom.xml in target/ with the AARs as arguments: unpacks them, puts their classes in classes/,
# makes R with aapt, packs the resources and assets, and points Robolectric at them.
set -e
mkdir -p aars generated-r
res= packages=
for aar; do
  dir=aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
  [ ! -d "$dir/res" ] || res="$res -S $dir/res"
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
main=../src/main
aapt package -f -m --auto-add-overlay -M $main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S $main/res $res -A $main/assets -J generated-r -F resources.ap_ --extra-packages "${packages#:}"
javac -nowarn -d classes $(find generated-r -name R.java)
mkdir -p test-classes/com/android/tools
echo "android_resource_apk=$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
