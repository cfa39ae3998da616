#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (see pom.xml); all inputs come as environment variables.
#  1. unpack every AAR that maven-dependency-plugin copied (transitive ones included) into $AAR_DIR/<name>/,
#     its classes.jar (+ libs/*.jar) into $AAR_CLASSES (test-only AARs, e.g. androidx.test:monitor, into
#     $AAR_TEST_CLASSES); the pom puts both directories on the class paths;
#  2. aapt: app res + every AAR's res -> $RES_APK (binary resources for Robolectric) and R.java for the
#     app package and for every library package that has resources (library classes read their own R).
set -euo pipefail
export LC_ALL=C   # stable glob order: -S precedence and --extra-packages do not depend on the locale
: "${APP_PACKAGE:?}" "${MANIFEST:?}" "${APP_RES:?}" "${AAR_FILES:?}" "${AAR_TEST_FILES:?}" "${AAR_DIR:?}"
: "${AAR_CLASSES:?}" "${AAR_TEST_CLASSES:?}" "${FRAMEWORK_RES:?}" "${R_DIR:?}" "${RES_APK:?}"
SKIP_R="${SKIP_R_PACKAGES:-}"   # packages whose R is hand-written: never generate one

command -v aapt >/dev/null && [ -f "$FRAMEWORK_RES" ] ||
  { echo "need aapt and $FRAMEWORK_RES: apt-get install -y aapt android-framework-res" >&2; exit 1; }

unpack() {  # <dir with .aar files> <dir to unpack into> <class output dir>
  mkdir -p "$2" "$3"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$2/$(basename "$aar" .aar)"
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then rm -rf "$d"; unzip -q -o "$aar" -d "$d"; fi
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$3"
    done
  done
  rm -f "$3/META-INF/MANIFEST.MF"
}
mkdir -p "${CLASSES:-$AAR_CLASSES}"   # kotlinc warns about a missing class path entry otherwise
unpack "$AAR_FILES" "$AAR_DIR/main" "$AAR_CLASSES"
unpack "$AAR_TEST_FILES" "$AAR_DIR/test" "$AAR_TEST_CLASSES"

# -S/-A: the first match (left to right) wins, so the app's own res/assets come first
args=(package -f -m --auto-add-overlay --no-version-vectors
      -M "$MANIFEST" -I "$FRAMEWORK_RES" -J "$R_DIR" -F "$RES_APK" -S "$APP_RES")
[ -d "${APP_ASSETS:-/nonexistent}" ] && args+=(-A "$APP_ASSETS")
extra=(${EXTRA_R_PACKAGES:-})   # own packages that read their own R (com.quadario.common)
for d in "$AAR_DIR"/main/*/; do
  d="${d%/}"
  [ -d "$d/res" ] && args+=(-S "$d/res")
  [ -n "$(ls -A "$d/assets" 2>/dev/null)" ] && args+=(-A "$d/assets")
  [ -s "$d/R.txt" ] || continue                          # no resources: no R class needed
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] || continue
  case " $SKIP_R ${extra[*]-} " in *" $pkg "*) continue ;; esac
  extra+=("$pkg")
done
[ ${#extra[@]} -gt 0 ] && args+=(--extra-packages "$(IFS=:; echo "${extra[*]}")")

rm -rf "$R_DIR"; mkdir -p "$R_DIR" "$(dirname "$RES_APK")"
echo "aapt ${args[*]}"
aapt "${args[@]}"
