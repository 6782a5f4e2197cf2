/*
 * Shows a paged onboarding dialog that the user steps through with back and next buttons. A
 * remembered page index picks which of four fixed WelcomePage entries is drawn, and every button
 * reads or changes that index. The dialog itself only calls onDismiss, so the caller must stop
 * showing it. The body draws the chosen page's icon, title, description and bullets, then a row of
 * dots marking the current position.
 */
package com.welrivel.calux

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun WelcomeDialog(onDismiss: () -> Unit) {
    // remember keeps the index across recompositions so button clicks move through the pages, but
    // it restarts at 0 if the dialog leaves composition.
    var page by remember { mutableIntStateOf(0) }
    // The list is rebuilt on each recomposition. page stays within 0 to size-1 because back only
    // shows above 0 and next only increments before the last page.
    val pages = listOf(
        WelcomePage(
            Icons.Default.CalendarMonth, "Willkommen bei Calux", "Dein All-in-One Manager für Kalender und Notizen.",
            listOf("📅  Termine im Blick behalten", "📝  Notizen schnell festhalten","☁️  Mit Freunden synchronisieren","🔗  Geteilte Kalender mit Code")
        ),
        WelcomePage(
            Icons.Default.DateRange, "Deine Kalenderansichten", "Wechsle zwischen Tag, Woche und Monat.",
            listOf("👉  Wische in der Tagesansicht zwischen Tagen","👉  Doppeltippe auf einen Tab → springt zu heute","👉  Lang drücken auf einen Tag → neuer Termin","👉  Tippe auf einen Wochentag → scrollt zu Terminen")
        ),
        WelcomePage(
            Icons.Default.EditNote, "Notizen mit Verschlüsselung", "Deine Notizen sind Ende-zu-Ende verschlüsselt.",
            listOf("🔒  Nur du kannst sie lesen","📱  Synchron mit Notesheet+ im Web","🔍  Kategorien & Suche","👈  Swipe links → löschen")
        ),
        WelcomePage(
            Icons.Default.Cloud, "Geteilt & Synchron", "Arbeite gemeinsam mit anderen.",
            listOf("🔗  Kalender mit Code teilen & beitreten","👥  Gemeinsam Termine planen","⏰  Erinnerungen vor Terminen","📱  Homescreen-Widget für schnellen Blick")
        )
    )
    // With four pages, isLast is true only at index 3, which turns the main button into the finish
    // action and hides the skip button.
    val totalPages = pages.size; val isLast = page == totalPages - 1
    // The empty onDismissRequest means tapping outside or pressing back does not close the dialog;
    // only skip or the final button calls onDismiss.
    AlertDialog(onDismissRequest = {},
        confirmButton = {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // On the last page a 1 dp spacer takes the skip button's place, so SpaceBetween
                // still pushes the other buttons to the right edge.
                if(!isLast)TextButton(onClick=onDismiss){Text("App Überspringen",fontSize=12.sp)}else{ Spacer(Modifier.width(1.dp))}
                Row(horizontalArrangement=Arrangement.spacedBy(6.dp),verticalAlignment=Alignment.Top) {
                    // Back appears from the second page on, so page never drops below zero.
                    if(page>0)OutlinedButton(onClick={page-=1}){Text("Zurück",fontSize=12.sp)}
                    // On page 2 this moves to page 3. On page 3 it calls onDismiss instead of
                    // incrementing.
                    Button(onClick={if(isLast)onDismiss()else page+=1}){Text(if(isLast)"Los geht's"else"Weiter",fontSize=12.sp)}
                }}},
        text={Column(modifier=Modifier.fillMaxWidth().padding(top=4.dp),horizontalAlignment=Alignment.CenterHorizontally,verticalArrangement=Arrangement.spacedBy(14.dp)){
            // The icon has no content description, so accessibility services rely on the title
            // text below it.
            Box(modifier=Modifier.size(72.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha=.12f)),contentAlignment=Alignment.Center){Icon(pages[page].icon,null,modifier=Modifier.size(36.dp),tint=MaterialTheme.colorScheme.primary)}
            Text(pages[page].title,color=MaterialTheme.colorScheme.onSurface,fontSize=20.sp,fontWeight=FontWeight.ExtraBold,textAlign=TextAlign.Center)
            Text(pages[page].description,color=Color.Gray,fontSize=13.sp,textAlign=TextAlign.Center)
            HorizontalDivider(color=MaterialTheme.colorScheme.outlineVariant.copy(alpha=.3f))
            // Each bullet is its own Text, spaced 10 dp apart and left-aligned inside the centred
            // column.
            Column(modifier=Modifier.fillMaxWidth(),verticalArrangement=Arrangement.spacedBy(10.dp),horizontalAlignment=Alignment.Start){for(b in pages[page].bullets)Text(b,fontSize=13.sp,lineHeight=18.sp)}
            // page indicator: the current page's dot is drawn wider
            Row(modifier=Modifier.padding(top=4.dp),horizontalArrangement=Arrangement.spacedBy(6.dp),verticalAlignment=Alignment.Top){
                // Dot i is 22 dp wide and primary-coloured when it equals page, otherwise 6 dp
                // wide and faint. With 6 dp height and 3 dp corners, the small dots render as
                // circles and the current one as a pill.
                repeat(totalPages){i->Box(modifier=Modifier.height(6.dp).width(if(i==page)22.dp else 6.dp).clip(RoundedCornerShape(3.dp)).background(if(i==page)MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha=.2f)))}
    }}},
        containerColor=MaterialTheme.colorScheme.surface)
}
