package fr.talvono.aurionweb.aurionweb;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Identifiants de connexion au CAS, vides par défaut
 */
@NoArgsConstructor
@AllArgsConstructor
@Getter
public class AurionCred {
    private String username = "";
    private String password = "";
}
