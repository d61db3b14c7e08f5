#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that Maven copied to target/aars (their
# classes into target/classes), pins R.java's numbers, and links the app's resources and the
# AARs' with Debian's aapt into target/app.apk and the AARs' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/public $t/generated-sources/r
mkdir -p $t/aar $t/public/values $t/classes $t/generated-sources/r
args=() pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # aapt v1 fixes: <id/> entries, redefined android: attr formats, forward @id references.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name=#<item type="id" name=#g' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  args+=(-S "$d/res")
done
# R.java is the one place the numbers live: each entry becomes a <public> declaration.
awk '/static final class/ { type = $5 }
  /public static int/ { name = $4; id = $6; sub(";", "", id); if (type == "style") gsub("_", ".", name)
    printf "<public type=\"%s\" name=\"%s\" id=\"0x%x\"/>\n", type, name, id
    if (type == "id") printf "<item type=\"id\" name=\"%s\"/>\n", name }
  BEGIN { print "<resources>" } END { print "</resources>" }' \
  src/main/java/com/calrinia/woscollector/R.java > $t/public/values/public.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $t/public \
  "${args[@]}" -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk \
  -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $t/generated-sources/r/com/calrinia/woscollector/R.java
