/*
 * Splits My Buddies into three screens chosen by two pieces of state in MyBuddiesView: an empty
 * selfPhone shows ProfileForm, an open thread shows ChatView, and otherwise RosterView shows. The
 * guest's phone, nickname, about text and photo URL live in the BuddyPrefs SharedPreferences,
 * written when the profile is made and read back by the roster. Server calls go through BuddyApi
 * inside coroutines from rememberCoroutineScope, so they are cancelled when their screen leaves
 * composition. Screens reach upward only through callbacks that set that state: onCreated,
 * onDeleted, onOpenChat and onBack.
 */
package com.talvetix.v2

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.app.ActivityCompat
import coil.compose.AsyncImage
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * My Buddies: without a profile, the form that makes one; with one, the guest's profile (photo,
 * check in, delete), the roster tabs (Favorites, Here Now, Lately) and the message threads, each
 * opening a chat with one buddy.
 */
@Composable
fun MyBuddiesView(entitlementManager: EntitlementManager) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("BuddyPrefs", Context.MODE_PRIVATE) }
    // Seeded from preferences; an empty value means no profile, and in this code ProfileForm's
    // callback and the roster's onDeleted are the only writers.
    var selfPhone by remember { mutableStateOf(prefs.getString("buddyPhoneNumber", "") ?: "") }
    var openChat by remember { mutableStateOf<BuddyThreadSummary?>(null) }
    // Copied to a local so the when branch can smart-cast it to non-null.
    val chat = openChat
    // Branch order matters: without a phone the form is shown even if a chat is still set.
    when {
        selfPhone.isEmpty() -> ProfileForm(prefs) { selfPhone = it }
        chat != null -> ChatView(selfPhone, chat) { openChat = null }
        else -> RosterView(entitlementManager, prefs, selfPhone, onDeleted = { selfPhone = "" }) { openChat = it }
    }
}

@Composable
private fun ProfileForm(prefs: android.content.SharedPreferences, onCreated: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var nickname by remember { mutableStateOf("") }
    var about by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    val photo = remember { mutableStateOf<Bitmap?>(null) }
    val alert = remember { mutableStateOf<String?>(null) }
    var isSaving by remember { mutableStateOf(false) }
    // photo holds only a preview here; it is uploaded after registration succeeds.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { loadProfilePhoto(context, uri, photo, alert) }
    }
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("My Buddies", style = MaterialTheme.typography.headlineSmall)
        Text("Make a profile so other guests can find you.", color = Color.Gray)
        OutlinedTextField(nickname, { nickname = it }, label = { Text("Nickname") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(about, { about = it }, label = { Text("About you") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            phone, { phone = it }, label = { Text("Phone number") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), modifier = Modifier.fillMaxWidth()
        )
        photo.value?.let { Image(it.asImageBitmap(), contentDescription = "Profile photo", modifier = Modifier.size(96.dp).clip(CircleShape)) }
        OutlinedButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) { Text("Add a Photo") }
        // Enabled only when not saving, the nickname is non-blank and the normalized phone has
        // exactly 10 characters; the click normalizes again so the value sent is the one that
        // passed.
        Button(
            onClick = {
                val normalized = BuddyApi.normalizePhone(phone)
                isSaving = true
                scope.launch {
                    // Registration sends the normalized phone with the trimmed nickname and about;
                    // the photo is not part of this request.
                    val reply = BuddyApi.postJson(BuddyApi.registerURL, JSONObject().apply {
                        put("phone_number", normalized)
                        put("nickname", nickname.trim())
                        put("about", about.trim())
                    })
                    if (reply?.optBoolean("success", false) == true) {
                        // Uploaded on the IO dispatcher only after registration succeeded, under
                        // the normalized number; no photo or a null upload result is stored as an
                        // empty URL.
                        val photoUrl = photo.value?.let { bmp -> withContext(Dispatchers.IO) { uploadProfilePhotoUrl(bmp, normalized) } }
                        // Preferences are written before onCreated so RosterView, composed next,
                        // reads the new nickname, about and photo URL.
                        prefs.edit().putString("buddyPhoneNumber", normalized).putString("buddyNickname", nickname.trim())
                            .putString("buddyAbout", about.trim()).putString("buddyPhotoUrl", photoUrl ?: "").apply()
                        onCreated(normalized)
                    } else {
                        // A reply without success shows the server's message or the default; a
                        // null reply shows the unreachable notice.
                        alert.value = reply?.optString("message", "Couldn't save your profile.") ?: "Couldn't reach My Buddies. Please try again."
                    }
                    // Reset on both paths so the button comes back after a failure.
                    isSaving = false
                }
            },
            enabled = !isSaving && nickname.isNotBlank() && BuddyApi.normalizePhone(phone).length == 10,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Create Profile") }
        alert.value?.let { Text(it, color = Color.Red) }
    }
}

@Composable
private fun RosterView(
    entitlementManager: EntitlementManager,
    prefs: android.content.SharedPreferences,
    selfPhone: String,
    onDeleted: () -> Unit,
    onOpenChat: (BuddyThreadSummary) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isRefreshing = remember { mutableStateOf(false) }
    val favorites = remember { mutableStateOf<List<BuddyListEntry>>(emptyList()) }
    val hereNow = remember { mutableStateOf<List<BuddyListEntry>>(emptyList()) }
    val lately = remember { mutableStateOf<List<BuddyListEntry>>(emptyList()) }
    val hasUnread = remember { mutableStateOf(false) }
    val threads = remember { mutableStateOf<List<BuddyThreadSummary>>(emptyList()) }
    // 0 is Favorites, 1 Here Now and anything else Lately, matching the order of the tab titles
    // below.
    val rosterTab = remember { mutableStateOf(0) }
    val alert = remember { mutableStateOf<String?>(null) }
    val photo = remember { mutableStateOf<Bitmap?>(null) }
    var photoUrl by remember { mutableStateOf(prefs.getString("buddyPhotoUrl", "") ?: "") }
    val isDeleting = remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // pendingBlock and pendingDelete hold the thread awaiting confirmation; a non-null value opens
    // its dialog at the end of this function.
    val pendingBlock = remember { mutableStateOf<BuddyThreadSummary?>(null) }
    val pendingDelete = remember { mutableStateOf<BuddyThreadSummary?>(null) }
    // Bumped by reload() and used as a LaunchedEffect key, so each reload also refetches the
    // message threads.
    var reloads by remember { mutableIntStateOf(0) }

    // The roster tabs reload in reloadBuddyRoster's own coroutine while the counter bump restarts
    // the threads effect; the two finish independently.
    fun reload() {
        reloadBuddyRoster(scope, selfPhone, isRefreshing, favorites, hereNow, lately, hasUnread)
        reloads++
    }
    // Threads are sorted with LastTsDescending before display; a key change cancels any fetch
    // still running for the old key.
    LaunchedEffect(reloads) { threads.value = BuddyApi.fetchThreads(selfPhone).sortedWith(LastTsDescending()) }
    // Runs once on first composition; its reload bumps reloads, so the threads effect restarts
    // under the new key.
    LaunchedEffect(Unit) { reload() }

    // A new photo is uploaded at once under the existing number; photoUrl and the preference
    // change only when the upload returns a URL, so the old photo stays after a failure, and
    // nothing is uploaded if photo is still null after loading.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            loadProfilePhoto(context, uri, photo, alert)
            val bmp = photo.value ?: return@launch
            val url = withContext(Dispatchers.IO) { uploadProfilePhotoUrl(bmp, selfPhone) }
            if (url != null) {
                photoUrl = url
                prefs.edit().putString("buddyPhotoUrl", url).apply()
            } else alert.value = "Couldn't upload that photo."
        }
    }
    // Reports only a denial; after granting, the guest taps Check In again, because checkIn()
    // returned after launching the request.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) alert.value = "Location permission is required to check in."
    }
    fun checkIn() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            return
        }
        // Uses the cached last fix; a null location and a failed task both end with the same
        // alert, and no presence is sent.
        LocationServices.getFusedLocationProviderClient(context).lastLocation
            .addOnSuccessListener { location ->
                if (location == null) alert.value = "Unable to determine your location."
                else scope.launch {
                    // reload follows sendPresence in the same coroutine, so the roster is
                    // refetched only after the check-in request returns.
                    sendPresence(entitlementManager, location, false, context, alert, selfPhone)
                    reload()
                }
            }
            .addOnFailureListener { alert.value = "Unable to determine your location." }
    }

    Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Tapping the avatar opens the picker; the image reads photoUrl state, so a successful
            // upload shows without reopening the screen.
            AsyncImage(
                model = BuddyApi.optoUrl(photoUrl, 128, square = true),
                contentDescription = "My photo",
                modifier = Modifier.size(56.dp).clip(CircleShape).background(Color.LightGray)
                    .clickable { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
            )
            Column(modifier = Modifier.padding(start = 10.dp).weight(1f)) {
                // Nickname and about are read from preferences on each recomposition rather than
                // held in state.
                Text(prefs.getString("buddyNickname", "Me") ?: "Me", style = MaterialTheme.typography.titleMedium)
                Text(prefs.getString("buddyAbout", "") ?: "", color = Color.Gray)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { checkIn() }) { Text("Check In") }
            OutlinedButton(onClick = { reload() }) { Text("Refresh") }
            TextButton(onClick = { confirmDelete = true }) { Text("Delete Profile", color = Color.Red) }
        }
        alert.value?.let { Text(it, color = Color(0xFF6A1B9A)) }

        TabRow(selectedTabIndex = rosterTab.value) {
            listOf("Favorites", "Here Now", "Lately").forEachIndexed { index, title ->
                Tab(selected = rosterTab.value == index, onClick = { rosterTab.value = index }, text = { Text(title) })
            }
        }
        // Maps the selected tab to its list; any index other than 0 and 1 falls to Lately.
        val entries = when (rosterTab.value) { 0 -> favorites.value; 1 -> hereNow.value; else -> lately.value }
        // detectRosterSwipes gets rosterTab and the tab count 3, matching the three titles above.
        Box(modifier = Modifier.fillMaxWidth().weight(1f).pointerInput(Unit) { detectRosterSwipes(3, rosterTab) }) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // An empty list reads Loading... while a refresh runs and Nobody here yet.
                // otherwise.
                if (entries.isEmpty()) item { Text(if (isRefreshing.value) "Loading..." else "Nobody here yet.", color = Color.Gray, modifier = Modifier.padding(12.dp)) }
                items(entries.size) { index ->
                    val b = entries[index]
                    // Blocked entries cannot be tapped open and show Unblock instead; a tap on the
                    // others builds a BuddyThreadSummary from the roster entry, with blank and
                    // zero values for the thread fields, so a chat can open before any message
                    // exists.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
                            .clickable(enabled = !b.blocked) { onOpenChat(BuddyThreadSummary(b.buddyId, b.nickname, b.photoUrl, "", 0L, 0, favorite = b.favorite)) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AsyncImage(BuddyApi.optoUrl(b.photoUrl, 96, square = true), null, Modifier.size(40.dp).clip(CircleShape).background(Color.LightGray))
                        Column(modifier = Modifier.padding(start = 10.dp).weight(1f)) {
                            Text(b.nickname + if (b.favorite) " ★" else "")
                            // Joins only the non-empty parts: recencyLabel 5 min ago with about
                            // Regular gives 5 min ago · Regular, and an empty about leaves just
                            // the label.
                            Text(listOf(b.recencyLabel, b.about).filter { it.isNotEmpty() }.joinToString(" · "), color = Color.Gray)
                        }
                        // Unblocking is left to unblockAndReloadRoster, which is also given scope
                        // and every roster state holder.
                        if (b.blocked) TextButton(onClick = {
                            scope.launch { unblockAndReloadRoster(selfPhone, b.buddyId, scope, isRefreshing, favorites, hereNow, lately, hasUnread) }
                        }) { Text("Unblock") }
                    }
                }
            }
        }

        // hasUnread is set by reloadBuddyRoster from BuddyApi.totalUnread, so the New mark changes
        // only on a reload.
        Text("Messages" + if (hasUnread.value) " • New" else "", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
            if (threads.value.isEmpty()) item { Text("No messages yet.", color = Color.Gray) }
            // These items have no key, so ThreadRow keys its own remembered state by buddyId to
            // keep a revealed row from carrying over to another buddy.
            items(threads.value.size) { index -> ThreadRow(threads.value[index], onOpenChat, pendingBlock, pendingDelete) }
        }
    }

    // t is captured by let, so the confirm action still has the thread after ConfirmDialog has
    // cleared pendingBlock first.
    pendingBlock.value?.let { t ->
        ConfirmDialog("Block ${t.nickname}?", "Block", { pendingBlock.value = null }) {
            scope.launch { blockAndRemoveThread(selfPhone, t, threads) }
        }
    }
    pendingDelete.value?.let { t ->
        ConfirmDialog("Delete your chat with ${t.nickname}?", "Delete", { pendingDelete.value = null }) {
            scope.launch { clearAndRemoveThread(selfPhone, t, threads) }
        }
    }
    if (confirmDelete) {
        ConfirmDialog("Delete your Buddies profile?", "Delete", { confirmDelete = false }) {
            // isDeleting is set before the coroutine starts; deleteProfileAction is given it along
            // with the alert state.
            isDeleting.value = true
            scope.launch {
                deleteProfileAction(selfPhone, prefs, {
                    // The callback removes the phone, nickname and photo URL keys and then calls
                    // onDeleted, which empties selfPhone and sends MyBuddiesView back to
                    // ProfileForm.
                    prefs.edit().remove("buddyPhoneNumber").remove("buddyNickname").remove("buddyPhotoUrl").apply()
                    onDeleted()
                }, isDeleting, mutableStateOf(""), mutableStateOf(""), alert)
            }
        }
    }
}

/** A thread row; a leftward drag reveals Block and Delete, a tap opens the chat. */
@Composable
private fun ThreadRow(
    t: BuddyThreadSummary,
    onOpenChat: (BuddyThreadSummary) -> Unit,
    pendingBlock: MutableState<BuddyThreadSummary?>,
    pendingDelete: MutableState<BuddyThreadSummary?>
) {
    // Keyed by buddyId so a reused slot that now shows another buddy starts collapsed.
    val revealed = remember(t.buddyId) { mutableStateOf(false) }
    // Rebuilt when t changes so a tap opens the current summary, not a stale one.
    val open = remember(t) { ThreadOpenAction({ _, _, _ -> onOpenChat(t) }, t, revealed) }
    // detectRevealDrag gets revealed, which decides whether Block and Delete are shown; the
    // pointerInput key restarts detection when the row's buddy changes.
    Row(
        modifier = Modifier.fillMaxWidth().pointerInput(t.buddyId) { detectRevealDrag(revealed) }.clickable(onClick = open).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(10.dp).background(if (t.online) Color(0xFF43A047) else Color.LightGray, CircleShape))
        Column(modifier = Modifier.padding(start = 8.dp).weight(1f)) {
            Text(t.nickname)
            Text(t.lastBody, color = Color.Gray, maxLines = 1)
        }
        if (t.unreadCount > 0) Text("${t.unreadCount} unread", color = Color(0xFF1565C0))
        if (revealed.value) {
            // Each button gets the thread, revealed and its pending state; a non-null pending
            // value is what opens the confirm dialog in RosterView.
            TextButton(onClick = RevealAndBlock(t, revealed, pendingBlock)) { Text("Block") }
            TextButton(onClick = RevealAndDelete(t, revealed, pendingDelete)) { Text("Delete") }
        }
    }
}

@Composable
private fun ConfirmDialog(title: String, action: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Confirm dismisses first and then runs the action, so the caller's pending state is cleared
    // even while the action's work runs; an outside tap and Cancel only dismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        confirmButton = { Button(onClick = { onDismiss(); onConfirm() }) { Text(action) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/** A chat with one buddy: the transcript, text and photo sending, favorite and block. */
@Composable
private fun ChatView(selfPhone: String, thread: BuddyThreadSummary, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val messages = remember { mutableStateOf<List<BuddyMessageItem>>(emptyList()) }
    val draft = remember { mutableStateOf("") }
    val isUploading = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }
    val fullImageId = remember { mutableStateOf<String?>(null) }
    // isFavorite starts from the summary's flag and isBlocked from false; both change only through
    // the header buttons.
    val isFavorite = remember { mutableStateOf(thread.favorite) }
    val isBlocked = remember { mutableStateOf(false) }
    // working disables both header buttons while a favorite or block request is in flight.
    val working = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // isUploading is set before launching so the Photo and Send buttons disable at once;
    // handlePickedPhoto receives it with the draft and messages states.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            isUploading.value = true
            scope.launch { handlePickedPhoto(context, uri, focusManager, scope, isUploading, errorMsg, selfPhone, thread.buddyId, draft, messages) }
        }
    }

    ActiveChatDisposable(thread)
    // Reloads the thread every 3 s while it is open: the buddy's new messages raise no banner here.
    LaunchedEffect(thread.buddyId) {
        // The loop ends only when the effect is cancelled, either because the chat leaves
        // composition or because buddyId changes; each pass replaces the whole list.
        while (true) {
            messages.value = BuddyApi.fetchThread(selfPhone, thread.buddyId)
            delay(3_000)
        }
    }
    // Keyed by the message count, so it scrolls when messages are added but not on polls that
    // return the same number.
    LaunchedEffect(messages.value.size) { scrollToLatestMessage(listState, messages) }

    Column(modifier = Modifier.fillMaxSize().padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("←") }
            Text(thread.nickname, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = {
                working.value = true
                scope.launch { toggleBuddyFavorite(selfPhone, thread.buddyId, {}, isFavorite, working) }
            }, enabled = !working.value) { Text(if (isFavorite.value) "★ Favorite" else "☆ Favorite") }
            TextButton(onClick = {
                working.value = true
                scope.launch {
                    // Block passes onBack as well as a callback that sets isBlocked; unblock
                    // passes no navigation.
                    if (isBlocked.value) unblockBuddyAndNotify(selfPhone, thread.buddyId, {}, working, isBlocked)
                    else blockBuddyAndNotify(selfPhone, thread.buddyId, { isBlocked.value = true }, onBack, working)
                }
            }, enabled = !working.value) { Text(if (isBlocked.value) "Unblock" else "Block") }
        }
        // Each row is drawn by the item content BuddyThreadItemContent builds from the list, the
        // buddy's photo (empty when null), the viewer's phone and fullImageId.
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()) {
            items(messages.value.size) { index ->
                BuddyThreadItemContent(messages.value, thread.photoUrl ?: "", selfPhone, fullImageId)(this, index)
            }
        }
        if (errorMsg.value.isNotEmpty()) Text(errorMsg.value, color = Color.Red)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, enabled = !isUploading.value) { Text("Photo") }
            OutlinedTextField(draft.value, { draft.value = it }, label = { Text("Message") }, modifier = Modifier.weight(1f))
            Button(
                onClick = {
                    val body = draft.value.trim()
                    scope.launch {
                        // The trimmed text is sent with no image; on success the draft clears and
                        // the thread reloads at once instead of waiting for the next poll,
                        // otherwise the draft stays for another try.
                        if (BuddyApi.sendMessage(selfPhone, thread.buddyId, body, null)?.optBoolean("success", false) == true) {
                            draft.value = ""
                            messages.value = BuddyApi.fetchThread(selfPhone, thread.buddyId)
                        } else errorMsg.value = "Message not sent."
                    }
                },
                enabled = draft.value.isNotBlank() && !isUploading.value
            ) { Text("Send") }
            if (isUploading.value) CircularProgressIndicator(modifier = Modifier.size(20.dp))
        }
    }

    // Tapping the image or outside the dialog clears fullImageId, which closes it.
    fullImageId.value?.let { id ->
        Dialog(onDismissRequest = { fullImageId.value = null }) {
            AsyncImage(
                model = BuddyApi.chatImageUrl(id, selfPhone),
                contentDescription = "Full size photo",
                modifier = Modifier.fillMaxWidth().clickable { fullImageId.value = null }
            )
        }
    }
}
/** Reloads the three roster tabs and the unread mark. */
internal fun reloadBuddyRoster(
    scope: kotlinx.coroutines.CoroutineScope,
    selfPhone: String,
    isRefreshing: MutableState<Boolean>,
    favorites: MutableState<List<BuddyListEntry>>,
    hereNow: MutableState<List<BuddyListEntry>>,
    lately: MutableState<List<BuddyListEntry>>,
    hasUnread: MutableState<Boolean>
) {
    // Set before launching so the empty-tab text reads Loading... at once.
    isRefreshing.value = true
    scope.launch {
        // The three lists are replaced together from one roster fetch, then the unread total is
        // fetched; isRefreshing clears only after both.
        val roster = BuddyApi.fetchRoster(selfPhone)
        favorites.value = roster.favorites
        hereNow.value = roster.hereNow
        lately.value = roster.lately
        // Any unread total above zero sets the mark: 0 gives false, 3 gives true.
        hasUnread.value = BuddyApi.totalUnread(selfPhone) > 0
        isRefreshing.value = false
    }
}
