/*
 * Builds a standalone HTML player for a video demo and packs it, with its media, into a zip. html
 * turns the timeline and scenes into a JSON object placed into the page template; zip writes that
 * page, the video and each narrated line's audio under one folder named by folderName. The page
 * then drives the video from that data alone.
 */
package com.altatix.demo.video

import com.altatix.client.Json
import com.altatix.client.response.VideoDemoResponse
import com.altatix.demo.export.HtmlExporter
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The take's player page: the recorded video played along the demo's timeline (cut where
 * nothing moves, held where a line needs time), with each scene's line shown and read aloud.
 * The video sits beside the page under [videoName], each line's audio under `audio/<scene>.wav`.
 */
object VideoPage {

    /** The name the take's video goes by beside the page. */
    fun videoName(video: Path): String = video.fileName.toString()

    /** The demo's title made safe as a file or folder name. */
    fun folderName(title: String): String =
        title.replace(UNSAFE, " ").replace(SPACES, " ").trim().trim('.').trim().take(80).ifEmpty { "Demo" }

    fun html(demo: VideoDemoResponse, videoName: String): String {
        // Without a timeline the whole take is one running segment: a totalMs of 42000 gives atMs
        // 0, lengthMs 42000, fromMs 0 and hold false, so the video plays straight through.
        val segments = demo.timeline?.segments?.map {
            mapOf("atMs" to it.atMs, "lengthMs" to it.lengthMs, "fromMs" to it.fromMs, "hold" to it.hold)
        } ?: listOf(mapOf("atMs" to 0L, "lengthMs" to demo.totalMs, "fromMs" to 0L, "hold" to false))
        // A scene points at audio/<id>.wav only when read is set; otherwise audio is null and the
        // page plays no sound for it.
        val scenes = demo.scenes.map {
            mapOf(
                "id" to it.id,
                "atMs" to it.atMs,
                "voice" to it.voice,
                "screen" to it.screen.map { line -> line.guide },
                "audio" to it.read?.let { _ -> "audio/${it.id}.wav" },
            )
        }
        // durationMs takes the timeline's length over totalMs whenever a timeline exists.
        val data = mapOf(
            "video" to videoName,
            "durationMs" to (demo.timeline?.durationMs ?: demo.totalMs),
            "segments" to segments,
            "scenes" to scenes,
        )
        // Replacing "__DATA__" together with its quotes makes data a JSON object in the script
        // rather than a string; replace swaps every occurrence, so the escaped title fills both
        // the title tag and the heading.
        return PAGE
            .replace("__TITLE__", HtmlExporter.escapeHtml(demo.title))
            .replace("\"__DATA__\"", HtmlExporter.scriptSafe(Json.write(data)))
    }

    /** Writes the page, the take's video and the lines' audio into one zip at [out], in a folder named after the demo. */
    fun zip(demo: VideoDemoResponse, video: Path, out: Path, narrated: Map<String, Path>): Path {
        // Entries go in a fixed order: index.html, then the video under its own file name, then
        // one wav per narrated entry, all under the one folder.
        val folder = folderName(demo.title)
        val name = videoName(video)
        ZipOutputStream(Files.newOutputStream(out)).use { zip ->
            zip.putNextEntry(ZipEntry("$folder/index.html"))
            zip.write(html(demo, name).toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            zip.putNextEntry(ZipEntry("$folder/$name"))
            Files.copy(video, zip)
            zip.closeEntry()
            // The page asks for audio/<scene id>.wav for scenes with read set, so it finds these
            // entries when narrated is keyed by those same scene ids.
            for ((scene, file) in narrated) {
                zip.putNextEntry(ZipEntry("$folder/audio/$scene.wav"))
                Files.copy(file, zip)
                zip.closeEntry()
            }
        }
        return out
    }

    /** Characters a file name can't hold on some system. */
    private val UNSAFE = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")
    /**
     * folderName collapses these runs after replacing UNSAFE characters: "Q3: a/b demo." becomes
     * "Q3 a b demo" once the trailing dot is trimmed; at most 80 characters are kept, and a title
     * with nothing left becomes "Demo".
     */
    private val SPACES = Regex("\\s+")

    /**
     * The player keeps its own clock t in ms, advanced by requestAnimationFrame time while playing
     * and stopped at durationMs. show finds the segment holding t and seeks the video to fromMs
     * plus t minus atMs, or to fromMs on a hold: with atMs 5000, fromMs 12000 and t 6500 that is
     * 13.5 s, or 12 s held. It seeks again only past 0.3 s of drift while running and 0.04 s
     * otherwise. The current scene is the last whose atMs is at or below t; when it changes, its
     * audio starts at t minus that atMs.
     */
    private val PAGE = """
<!doctype html>
<html lang="en">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>__TITLE__</title>
<style>
  body { font-family: system-ui, sans-serif; margin: 0 auto; max-width: 1000px; padding: 24px; color: #222; }
  video { width: 100%; background: #000; display: block; }
  .bar { display: flex; gap: 12px; align-items: center; margin: 8px 0 16px; }
  .bar input { flex: 1; }
  ol { padding-left: 24px; }
  li { margin: 8px 0; cursor: pointer; }
  li.on { font-weight: 600; }
  li small { display: block; color: #666; font-weight: normal; }
</style>
</head>
<body>
<h1>__TITLE__</h1>
<video id="take" muted playsinline preload="auto"></video>
<div class="bar"><button id="play">Play</button><input id="seek" type="range" min="0" value="0"><span id="clock"></span></div>
<ol id="scenes"></ol>
<script>
const data = "__DATA__";
const video = document.getElementById('take');
const play = document.getElementById('play');
const seek = document.getElementById('seek');
const clock = document.getElementById('clock');
const list = document.getElementById('scenes');
video.src = data.video;
seek.max = data.durationMs;
const items = data.scenes.map((scene) => {
  const li = document.createElement('li');
  li.textContent = scene.voice;
  for (const line of scene.screen) {
    const small = document.createElement('small');
    small.textContent = line;
    li.appendChild(small);
  }
  if (scene.audio) scene.sound = new Audio(scene.audio);
  li.onclick = () => { jump(scene.atMs); };
  list.appendChild(li);
  return li;
});
let t = 0, playing = false, last = 0, current = -1;
function time(ms) { const s = Math.floor(ms / 1000); return Math.floor(s / 60) + ':' + String(s % 60).padStart(2, '0'); }
function quiet() { for (const scene of data.scenes) if (scene.sound) scene.sound.pause(); }
function jump(ms) { t = Math.max(0, Math.min(ms, data.durationMs)); current = -1; quiet(); show(); }
function toggle() {
  if (!playing && t >= data.durationMs) jump(0);
  playing = !playing;
  play.textContent = playing ? 'Pause' : 'Play';
  current = -1;
  if (!playing) { quiet(); video.pause(); }
}
function show() {
  const seg = data.segments.find((s) => t >= s.atMs && t < s.atMs + s.lengthMs) || data.segments[data.segments.length - 1];
  if (seg) {
    const want = (seg.fromMs + (seg.hold ? 0 : t - seg.atMs)) / 1000;
    // A running segment may drift a little before it is put right; a held or paused frame must sit still.
    if (Math.abs(video.currentTime - want) > (playing && !seg.hold ? 0.3 : 0.04)) video.currentTime = want;
    if (playing && !seg.hold) { if (video.paused) video.play().catch(() => {}); } else if (!video.paused) video.pause();
  }
  let now = -1;
  data.scenes.forEach((scene, i) => { if (scene.atMs <= t) now = i; });
  if (now !== current) {
    quiet();
    items.forEach((li, i) => li.classList.toggle('on', i === now));
    const sound = now >= 0 ? data.scenes[now].sound : null;
    if (sound && playing) {
      const into = (t - data.scenes[now].atMs) / 1000;
      if (!sound.duration || into < sound.duration) { sound.currentTime = into; sound.play().catch(() => {}); }
    }
    current = now;
  }
  seek.value = t;
  clock.textContent = time(t) + ' / ' + time(data.durationMs);
}
function tick(stamp) {
  if (playing) {
    t += stamp - last;
    if (t >= data.durationMs) { t = data.durationMs; toggle(); }
  }
  last = stamp;
  show();
  requestAnimationFrame(tick);
}
play.onclick = toggle;
seek.oninput = () => jump(Number(seek.value));
requestAnimationFrame((stamp) => { last = stamp; tick(stamp); });
</script>
</body>
</html>
""".trimStart()
}
