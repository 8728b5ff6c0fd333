/*
 * Draws the sign-in form and, in edit mode, a short account view reached through navigation. Each
 * button hands its input to SessionManager. This screen holds only the typed fields, the last
 * error and the terms dialog flag, and shows the notice and user that SessionManager publishes.
 * Email sign-in reports its error as text; credential sign-in reports an exception, whose
 * localized message is shown.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.OAuthProvider
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager

/**
 * Sign-in: email and password, a Google or Apple account, or visiting; the ban notice after a
 * forced sign-out. In edit mode it shows the signed-in account with back.
 */
@Composable
fun AuthScreen(
    localizationManager: LocalizationManager,
    sessionManager: SessionManager,
    isEditMode: Boolean = false,
    navController: NavHostController? = null
) {
    // Every label is looked up by key through the localization manager.
    val text: (String) -> String = localizationManager::localized
    // Collected as state, so the screen redraws whenever SessionManager changes the notice or the
    // user.
    val notice by sessionManager.authNotice.collectAsState()
    val user by sessionManager.user.collectAsState()
    // Held with plain remember, so the typed email, password and error are not kept when the
    // activity is recreated.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var showTerms by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("LanvaTo", fontWeight = FontWeight.Bold, fontSize = 32.sp, color = MaterialTheme.colorScheme.secondary)
        Text(text("auth.tagline"))
        // Edit mode returns from the column right after the account's email and a back button, so
        // none of the sign-in controls below are drawn. Without a navController, the back button
        // does nothing.
        if (isEditMode) {
            Text(user?.email.orEmpty())
            TextButton(onClick = { navController?.popBackStack() }) { Text(text("chat.retour")) }
            return@Column
        }
        Text(text("auth.welcome"), fontWeight = FontWeight.SemiBold)
        // On this screen, only the visitor button clears the notice.
        notice?.let { Text(it, color = Color.Red) }
        OutlinedTextField(email, { email = it }, label = { Text(text("auth.email")) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), modifier = Modifier.fillMaxWidth())
        OutlinedTextField(password, { password = it }, label = { Text(text("auth.password")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
        error?.let { Text(it, color = Color.Red) }
        // The previous error is cleared before each attempt, and whatever the callback passes back
        // replaces it.
        Button(onClick = { error = null; sessionManager.signInWithEmailPassword(email, password) { error = it } }, modifier = Modifier.fillMaxWidth()) {
            Text(text("auth.signin_email"))
        }
        Text(text("auth.or"), color = Color.Gray)
        // The sign-in stand-in has no account picker: the account named in the email field is the
        // one the provider vouches for.
        OutlinedButton(
            onClick = { sessionManager.signInWithCredential(GoogleAuthProvider.getCredential(email.trim(), null), onError = { error = it.localizedMessage }) },
            modifier = Modifier.fillMaxWidth()
        ) { Text(text("auth.signin_google")) }
        // As with the button above, the trimmed email field supplies the token, here as the ID
        // token of an apple.com OAuth credential. A failure shows the exception's localized
        // message.
        OutlinedButton(
            onClick = {
                sessionManager.signInWithCredential(OAuthProvider.newCredentialBuilder("apple.com").setIdToken(email.trim()).build(), onError = { error = it.localizedMessage })
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text(text("auth.signin_apple")) }
        // Clearing the notice first means a visitor session starts with no ban message left over.
        TextButton(onClick = { sessionManager.clearAuthNotice(); sessionManager.continueAsVisitor() }) { Text(text("auth.visitor")) }
        Text(text("auth.terms_prefix"), fontSize = 12.sp, color = Color.Gray)
        TextButton(onClick = { showTerms = true }) { Text(text("auth.terms_link"), fontSize = 12.sp) }
    }
    // The dialog sits outside the column, so the early return in edit mode does not skip it. Only
    // the terms link sets the flag.
    if (showTerms) {
        AlertDialog(
            onDismissRequest = { showTerms = false },
            title = { Text(text("auth.terms_title")) },
            text = { Text(text("auth.terms_body")) },
            confirmButton = { TextButton(onClick = { showTerms = false }) { Text(text("auth.terms_close")) } }
        )
    }
}
