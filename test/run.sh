#!/bin/bash
# Plays the disc in the stand-in player once per case and checks what it printed.
# Run by `mvn verify` once the xlet's jar is built.
cd "$(dirname "$0")/.." || exit 1
python3 disc/mkdisc.py disc/startup.properties target/disc || exit 1
gcc -O2 -o target/player stubs/player.c $(pkg-config --cflags --libs libbluray) || exit 1

# name | sed script for disc/startup.properties | player options | titles and playlists played, in
# order | texts that must be printed, ;-separated | text that must not be printed
CASES='German player: FSK warning, firmware update, title 1, the feature that GPR 5 selects||-l deu|PLAYLIST 1 PLAYLIST 3 TITLE 1 PLAYLIST 10||Exception
Dutch player: Dutch trailer, firmware update, title 1||-l nld|PLAYLIST 2 PLAYLIST 3 TITLE 1 PLAYLIST 10||
other language: firmware update, title 1||-l fra|PLAYLIST 3 TITLE 1 PLAYLIST 10||
region not listed: invalid-region playlist only||-r 1|PLAYLIST 4||
parental level too low: invalid-parental playlist only||-p 8|PLAYLIST 5||
profile 1: application 0x4001||-P 0x10110|PLAYLIST 3 PLAYLIST 6|TitleChangeHandler unnamed.TitleChangeHandler;onReady;onStart;audio 255 subtitle 4095 on false playlist 6;SEEK 225000;onEnd|Exception
lookup order, German: name.XX.R, then name.default.R|$r test/lookup.properties|-r 2 -l deu -m deu|PLAYLIST 1 PLAYLIST 3 TITLE 1 PLAYLIST 10||
lookup order, Dutch: name.XX|$r test/lookup.properties|-r 2 -l nld -m deu|PLAYLIST 2 PLAYLIST 3 TITLE 1 PLAYLIST 10||
gpr value not a number: nothing plays|s/^gpr5=7/gpr5=seven/||||
no region property: invalid-region playlist|/^region=/d||PLAYLIST 4||
profile1 AID not on the disc: chain ends after the firmware update|s/0x4001/0x4002/|-P 0x10110|PLAYLIST 3|NullPointerException|'

passed=0
failed=0
run_case() {
	local dir=target/cases/$1 ok=1 text
	rm -rf "$dir" && mkdir -p "$dir/home" && cp -r target/disc "$dir/disc"
	sed "$3" disc/startup.properties > "$dir/disc/BDMV/JAR/99901/startup.properties"
	LIBBLURAY_PERSISTENT_ROOT=$PWD/$dir/home LIBBLURAY_CACHE_ROOT=$PWD/$dir/home target/player $4 "$dir/disc" > "$dir/out" 2> "$dir/err"
	local played=$(awk '/^(TITLE|PLAYLIST) [0-9]+$/ && $0 != "TITLE 65535" && $0 != last { printf "%s%s", sep, $0; sep = " "; last = $0 }' "$dir/out")
	[ "$played" = "$5" ] || ok=0
	IFS=';' read -ra texts <<< "$6"
	for text in "${texts[@]}"; do grep -qF -- "$text" "$dir/out" || ok=0; done
	[ -z "$7" ] || ! grep -qF -- "$7" "$dir/out" || ok=0
	if [ $ok = 1 ]; then
		passed=$((passed + 1)); echo "ok   $2"
	else
		failed=$((failed + 1)); echo "FAIL $2: played '$played', see $dir/out"
	fi
}

n=0
while IFS='|' read -r name script options played texts absent; do
	n=$((n + 1))
	run_case $n "$name" "$script" "$options" "$played" "$texts" "$absent"
done <<< "$CASES"
echo "$passed passed, $failed failed"
[ $failed = 0 ]
