package com.pridaro.lothub.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.pridaro.lothub.data.model.TeamMember
import com.pridaro.lothub.ui.theme.Spacing

/** The team members a message can go to, one radio row each; tapping a row picks that person. */
@Composable
fun RecipientList(people: List<TeamMember>, selectedId: String?, onSelect: (String) -> Unit) {
    Column {
        people.forEach { person ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = person.userId == selectedId,
                        role = Role.RadioButton,
                        onClick = { onSelect(person.userId) },
                    )
                    .padding(horizontal = Spacing.md, vertical = Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = person.userId == selectedId, onClick = null)
                Column(Modifier.padding(start = Spacing.sm)) {
                    Text(person.fullName ?: "Unnamed", style = MaterialTheme.typography.bodyLarge)
                    person.role?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}
